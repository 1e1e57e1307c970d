/*
 * Checks the data manager against the local WeatherServer with a name search, a lookup by place ID
 * and a lookup of an ID the server does not know. One server is started before the class's tests
 * and stopped after them, so every test in the class shares it.
 */
package ru.privara.gmnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import ru.privara.gmnetworking.error.GMError;
import ru.privara.stub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class GMDataManagerTest {

    private static WeatherServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = WeatherServer.start(0);
        sServer.pointAppHere();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void nameSearchReturnsPlacesWithFactsAndUnknownForecastFails() throws Exception {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // record the server time that the search hands back.
        final long[] serverTime = new long[1];
        ArrayList<GMWeatherData> found = GMDataManager.getInstance().getLocationsByName(
                "Mos", 10, 5000, "en", true, date -> serverTime[0] = date);
        assertTrue(found.size() >= 2);
        for (GMWeatherData place : found) {
            assertTrue(place.getLocationName().startsWith("Mos"));
            assertNotNull(place.getFact());
            assertNotNull(place.getFact().getIcon());
        }
        // The reported server time must lie within a minute of the device clock, so it is compared
        // as epoch milliseconds.
        assertTrue(Math.abs(serverTime[0] - System.currentTimeMillis()) < 60000);

        // Place 4368 asked for in Russian must come back with its Russian name and 40 hourly
        // entries; null stands where the time callback was passed above.
        GMWeatherData moscow = GMDataManager.getInstance().getWeatherDataForLocations(4368, "ru", 5000, null).get(0);
        assertEquals("Москва", moscow.getLocationName());
        assertEquals(40, moscow.getHourlyForecast().size());
        assertNotNull(moscow.getCurrentWeather(0));

        try {
            // An ID the server does not know must end in a GMError carrying the server's message,
            // so reaching fail means no error was thrown.
            GMDataManager.getInstance().getWeatherDataForLocations(999999, "en", 5000, null);
            fail("an unknown id must end in GMError");
        } catch (GMError expected) {
            assertEquals("City not found", expected.getErrorMessage());
        }
    }
}

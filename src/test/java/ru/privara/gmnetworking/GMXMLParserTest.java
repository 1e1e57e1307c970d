/*
 * Feeds hand-written XML to GMXMLParser and checks the GMWeatherData it builds: facts, hourly and
 * daily forecasts, error documents, recovery after a broken document, a round trip through a
 * Parcel and the choice of current weather. Most tests build a fresh parser, but the recovery test
 * reuses one parser across three documents to show that no state passes from one call to the next.
 */
package ru.privara.gmnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.gmnetworking.error.GMError;
import ru.privara.gmnetworking.xml.GMXMLParser;

@RunWith(RobolectricTestRunner.class)
public class GMXMLParserTest {

    /**
     * Formats the moment shiftMinutes from now as a zone-less GMT timestamp; with tzone 0 in a
     * document this is the place's wall time, so local(-60) means an hour ago there.
     */
    private static String local(long shiftMinutes) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(System.currentTimeMillis() + shiftMinutes * 60000L));
    }

    @Test
    public void factForecastAndDayAreReadAndBadNumbersFallBack() throws Exception {
        // The location has a non-numeric lat, forecasts out of time order and a fractional
        // temperature; the first item has a non-numeric id and is expected to be dropped, leaving
        // two places.
        String xml = "<response><location id=\"7\" n=\"Town\" tzone=\"180\" lat=\"x\">"
                + "<forecast valid=\"2024-01-15T15:00:00\"><values t=\"-4\" icon=\"d.c1\"/></forecast>"
                + "<forecast valid=\"2024-01-15T12:00:00\"><values t=\"1.5\" ws=\"3\"/></forecast>"
                + "<fact valid=\"2024-01-15T11:00:00\"><values t=\"-5\" wd=\"2\" descr=\"Snow\"/></fact>"
                + "<day date=\"2024-01-15\" tmin=\"-8\" tmax=\"-3\" icon=\"d.c2.s1\"/></location>"
                + "<item id=\"bad\" n=\"Dropped\"/><item id=\"8\" n=\"Kept\"/></response>";
        ArrayList<GMWeatherData> list;
        Locale deviceLocale = Locale.getDefault();
        // Parsing runs under the th-TH default locale, whose default Java calendar is the Buddhist
        // one, and the finally block restores the device locale for later tests.
        Locale.setDefault(new Locale("th", "TH"));
        try {
            list = new GMXMLParser().parse(xml);
        } finally {
            Locale.setDefault(deviceLocale);
        }
        assertEquals(2, list.size());
        GMWeatherData town = list.get(0);
        assertEquals("Town", town.getLocationName());
        assertEquals(180, town.getTimeOffset());
        assertEquals(-5, town.getFact().getTemp());
        assertEquals("Snow", town.getFact().getWeatherDescription());
        // location entries are sorted by time; an integer written as 1.5 becomes 0
        assertEquals(0, town.getHourlyForecast().get(0).getTemp());
        assertEquals(-4, town.getHourlyForecast().get(1).getTemp());
        assertEquals(-8, town.getDailyForecast().get(0).getTempMin());
        assertEquals("d.c2.s1", town.getDailyForecast().get(0).getIcon());
        // server dates are read in the Gregorian calendar whatever the device's locale
        assertEquals(1705276800000L, town.getDailyForecast().get(0).getDate().getTime());
        assertEquals("Kept", list.get(1).getLocationName());
    }

    @Test
    public void errorDocumentThrowsItsMessage() {
        try {
            new GMXMLParser().parse("<response><errorCode>1</errorCode><errorMessage>Not found</errorMessage></response>");
            fail("an error document must throw");
        } catch (GMError e) {
            assertEquals("Not found", e.getErrorMessage());
        }
    }

    @Test
    public void aBrokenDocumentFailsAndLeavesTheParserClean() throws Exception {
        GMXMLParser parser = new GMXMLParser();
        try {
            // The document breaks off inside an attribute value, so the parse must fail with
            // GMError; any other exception would fail the test instead.
            parser.parse("<response><location id=\"1\"><day date=\"2024-01");
            fail("a truncated document must throw");
        } catch (GMError expected) {
        }
        // an empty error code is not carried into the next document
        assertEquals(0, parser.parse("<response><errorCode/></response>").size());
        // Whitespace before the item must not stop the same parser from reading it.
        assertEquals("Kept", parser.parse("<response> <item id=\"8\" n=\"Kept\"/></response>").get(0).getLocationName());
    }

    @Test
    public void aPlaceWithOnlyDaysCrossesAParcel() throws Exception {
        // A place with daily data only: its hourly list stays null, and the Parcel must still read
        // back the daily values.
        GMWeatherData days = new GMXMLParser().parse("<response><location id=\"3\" tzone=\"0\">"
                + "<day date=\"2024-01-15\" tmin=\"-8\"/></location></response>").get(0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(days, 0);
        // The int written after the place checks that reading the place consumes exactly its own
        // bytes, or 42 would be misread.
        parcel.writeInt(42);
        parcel.setDataPosition(0);
        GMWeatherData read = parcel.readParcelable(GMWeatherData.class.getClassLoader());
        assertEquals(-8, read.getDailyForecast().get(0).getTempMin());
        assertNull(read.getHourlyForecast());
        assertEquals(42, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void currentWeatherIsTheFreshFactElseTheNextHourlyRecord() throws Exception {
        // tzone 0: local wall time is UTC
        String fresh = "<response><location id=\"1\" tzone=\"0\"><fact valid=\"" + local(-60) + "\"><values t=\"3\"/></fact>"
                + "<forecast valid=\"" + local(60) + "\"><values t=\"9\"/></forecast></location></response>";
        GMWeatherData data = new GMXMLParser().parse(fresh).get(0);
        // A fact from an hour ago counts as fresh, so getCurrentWeather returns that same object
        // rather than the forecast an hour ahead.
        assertSame(data.getFact(), data.getCurrentWeather(0));

        String stale = "<response><location id=\"1\" tzone=\"0\"><fact valid=\"" + local(-300) + "\"><values t=\"3\"/></fact>"
                + "<forecast valid=\"" + local(-180) + "\"><values t=\"5\"/></forecast>"
                + "<forecast valid=\"" + local(-60) + "\"><values t=\"7\"/></forecast></location></response>";
        // With the fact five hours old, the record expected is the forecast from an hour ago
        // (t=7), not the one from three hours ago.
        assertEquals(7, new GMXMLParser().parse(stale).get(0).getCurrentWeather(0).getTemp());

        String old = "<response><location id=\"1\" tzone=\"0\"><fact valid=\"" + local(-300) + "\"><values t=\"3\"/></fact>"
                + "</location></response>";
        // With only a stale fact and no forecast there is no current weather, and null is
        // returned.
        assertNull(new GMXMLParser().parse(old).get(0).getCurrentWeather(0));
    }
}

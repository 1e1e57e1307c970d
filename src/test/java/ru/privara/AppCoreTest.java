/*
 * Robolectric tests that start the real PrivaraApplication and check its first-start bookkeeping.
 * They also check that the favourites and the weather base in PreferencesManager survive a
 * re-read, the version and plural helpers in CommonUtils, and the detail colours from
 * GMBackgroundManager.
 */
package ru.privara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.privara.GMBackgroundManager;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.common.CommonUtils;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @Test
    public void applicationStartDoesTheFirstStartBookkeeping() {
        // Robolectric has already created the application, so its start-up work ran before the
        // first assertion.
        PrivaraApplication app = (PrivaraApplication) RuntimeEnvironment.getApplication();
        PreferencesManager prefs = PreferencesManager.getInstance();
        assertEquals("1.1.12", prefs.getPrevLaunchAppVersion());
        // the first start was counted by the application itself
        assertFalse(prefs.isFirstStart());
        assertTrue(app.imageWidth > 0);
        // without location permission the stored current point is dropped
        assertNull(prefs.getLastCurrentPoint());
    }

    @Test
    public void favouritesAndWeatherBaseSurviveARestart() {
        PreferencesManager prefs = PreferencesManager.getInstance();
        GMWeatherData place = new GMWeatherData();
        place.setLocationID(4368);
        place.setLocationName("Moscow");
        GMHourlyForecast fact = new GMHourlyForecast();
        fact.setTemp(-7);
        fact.setIcon("d.c2.s1");
        fact.setValid(new Date());
        place.setFact(fact);
        place.setLoadDate(new Date());
        // A duplicate id is refused: the second add returns false and the list keeps a single
        // entry.
        assertTrue(prefs.addFavoritesLocation(4368));
        assertFalse(prefs.addFavoritesLocation(4368));
        prefs.addLocationInfo(place);

        // Initializing again makes the next getInstance read the stored data back, as after a
        // restart.
        PreferencesManager.initialize(RuntimeEnvironment.getApplication());
        PreferencesManager reread = PreferencesManager.getInstance();
        reread.checkCorrectWeatherBase();
        // One favourite, despite the two add calls above.
        assertEquals(1, reread.getFavoritesList().size());
        GMWeatherData stored = reread.getLocationInfo(4368);
        assertNotNull(stored);
        assertEquals("Moscow", stored.getLocationName());
        assertEquals(-7, stored.getFact().getTemp());

        // a place nothing refers to any more leaves the base
        reread.deleteLocationFromFavorite(4368);
        assertNull(reread.getLocationInfo(4368));
    }

    @Test
    public void versionsCompareNumberByNumberAndPluralsFollowTheLastDigits() {
        assertTrue(CommonUtils.isNewVersion("1.1.12", "1.2.0"));
        // Parts compare as numbers, not as text. 12 > 9 makes 1.1.12 newer, though "12" sorts
        // before "9" as a string. Equal versions are not newer, and 1.10.0 beats 1.9.9 on its
        // second part.
        assertTrue(CommonUtils.isNewVersion("1.1.9", "1.1.12"));
        assertFalse(CommonUtils.isNewVersion("1.1.12", "1.1.12"));
        assertFalse(CommonUtils.isNewVersion("1.10.0", "1.9.9"));
        // Expected indices: 21 gives 0, 3 gives 1, and both 12 and 5 give 2, so 12 is not treated
        // like 2 even though it ends in 2.
        assertEquals(0, CommonUtils.getIndexForDigitPlural(21));
        assertEquals(1, CommonUtils.getIndexForDigitPlural(3));
        assertEquals(2, CommonUtils.getIndexForDigitPlural(12));
        assertEquals(2, CommonUtils.getIndexForDigitPlural(5));
    }

    @Test
    public void anOvercastSkyGivesTheDetailsItsOwnColour() {
        GMBackgroundManager backgrounds = GMBackgroundManager.getInstance(RuntimeEnvironment.getApplication());
        // Each icon name maps to a fixed RGB colour, and these two names must give different
        // values.
        assertEquals(Color.rgb(7, 49, 67), backgrounds.getColorByWeatherIcon("d.c1", true));
        assertEquals(Color.rgb(31, 52, 65), backgrounds.getColorByWeatherIcon("d.c4.r1", true));
    }
}

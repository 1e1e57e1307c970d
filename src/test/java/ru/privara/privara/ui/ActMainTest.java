/*
 * Launches the main activity under Robolectric and checks two ways in. A plain start shows the
 * Nearby and Favorites tabs, and a start carrying a notification's place ID goes straight on to
 * that place's details screen.
 */
package ru.privara.privara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.ui.notifications.GMNotificationBuilder;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

    @Test
    public void appStartsToTheMainScreenWithBothTabs() {
        ActMain activity = Robolectric.buildActivity(ActMain.class).setup().get();
        // Idling the main looper runs work the activity posted during setup, before the tabs are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tabTypeList);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Nearby", tabs.getTabAt(0).getText().toString());
        assertEquals("Favorites", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void notificationLaunchOpensThatPlace() {
        GMWeatherData place = new GMWeatherData();
        place.setLocationID(4368);
        place.setLocationName("Moscow");
        place.setLoadDate(new Date());
        // The place is stored as a favourite with a fresh load date, so stored data exists for it
        // when the activity looks it up.
        PreferencesManager.getInstance().addFavoritesLocation(4368);
        PreferencesManager.getInstance().addLocationInfo(place);

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ActMain.class)
                .putExtra(GMNotificationBuilder.PARAM_NOTIFICATION_LOCATION_ID, 4368);
        ActMain activity = Robolectric.buildActivity(ActMain.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The activity itself must start ActLocationsDetails, passing the place as a parcelable
        // extra keyed by GMWeatherData's canonical name.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(ActLocationsDetails.class.getName(), details.getComponent().getClassName());
        GMWeatherData shown = details.getParcelableExtra(GMWeatherData.class.getCanonicalName());
        assertEquals(4368, shown.getLocationID());
    }
}

/*
 * Drives the app's background services under Robolectric and checks what they leave in stored
 * preferences, broadcasts and notifications: weather updates, the location search, the version
 * check and timer tick, and the status bar notification. Before each test the app is pointed at
 * the local WeatherServer; helpers seed stored places and filter the broadcasts sent so far. Most
 * tests start work and then wait through AppDriver.settle for a condition before asserting.
 */
package ru.privara.privara.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.privara.AppDriver;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.common.UnitUtils;
import ru.privara.privara.ui.ActMain;
import ru.privara.privara.ui.notifications.GMNotificationBuilder;
import ru.privara.stub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppDriver.useServer();
    }

    /**
     * Collects every broadcast the application has sent so far with a matching action, so counts
     * include broadcasts from earlier steps of the same test.
     */
    private List<Intent> broadcasts(String action) {
        return shadowOf(mApp).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Seeds a favourite named "stored" with the given load date, so a later assertion can tell
     * whether the service replaced it with fetched data.
     */
    private static GMWeatherData stored(int id, Date loadDate) {
        GMWeatherData place = new GMWeatherData();
        place.setLocationID(id);
        place.setLocationName("stored");
        place.setLoadDate(loadDate);
        PreferencesManager.getInstance().addFavoritesLocation(id);
        PreferencesManager.getInstance().addLocationInfo(place);
        return place;
    }

    @Test
    public void updatingFetchesTheStalePlacesOnlyUnlessForced() throws Exception {
        // Load date 0 makes 4364 stale while 4225, loaded now, is fresh; only the stale place is
        // expected to be fetched and announced by a per-place broadcast.
        stored(4364, new Date(0));
        stored(4225, new Date());
        GMIntentService.startUpdateWeatherInfo(mApp);
        AppDriver.settle(() -> !broadcasts(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL).isEmpty());
        assertEquals("Kazan", PreferencesManager.getInstance().getLocationInfo(4364).getLocationName());
        assertEquals("stored", PreferencesManager.getInstance().getLocationInfo(4225).getLocationName());
        List<Intent> updated = broadcasts(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED);
        assertEquals(1, updated.size());
        assertEquals(4364, updated.get(0).getIntExtra("locationID", 0));

        // Passing true forces a fetch of the fresh place too, and the wait ends once its name
        // becomes the fetched one.
        GMIntentService.startUpdateLocationWeatherInfo(mApp, 4225, true);
        AppDriver.settle(() -> "Kaliningrad".equals(PreferencesManager.getInstance().getLocationInfo(4225).getLocationName()));
    }

    @Test
    public void aServerErrorLeavesTheStoredData() throws Exception {
        stored(4364, new Date(0));
        // Pointing the service URL at loopback port 1, where the test expects no listener, makes
        // the forced update fail; the finally block restores the server for later steps.
        System.setProperty("privara.service.url", "http://127.0.0.1:1/");
        try {
            GMIntentService.startUpdateLocationWeatherInfo(mApp, 4364, true);
            AppDriver.settle(() -> true);
        } finally {
            AppDriver.useServer();
        }
        // A failed fetch must leave the stored name alone and send no per-place update broadcast.
        assertEquals("stored", PreferencesManager.getInstance().getLocationInfo(4364).getLocationName());
        assertTrue(broadcasts(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED).isEmpty());
    }

    @Test
    public void theCurrentLocationAndTheNearbyPlacesAreFetchedForThePosition() throws Exception {
        // The GPS fix is both stored as the current location and passed to the nearby search; its
        // provider name must come back in the list broadcast's location_type extra.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.93);
        here.setLongitude(30.33);
        PreferencesManager.getInstance().writeCurrentLocation(here);
        GMIntentService.startUpdateNearbyLocation(mApp, here, null, LocationManager.GPS_PROVIDER);
        AppDriver.settle(() -> !broadcasts(GMIntentService.BROADCAST_ACTION_UPDATED_CURRENT_LOCATION_WEATHER).isEmpty());

        assertEquals("gps", broadcasts(GMIntentService.BROADCAST_ACTION_UPDATED_NEARBY_LOCATION_LIST).get(0).getStringExtra("location_type"));
        assertEquals("Saint Petersburg", PreferencesManager.getInstance().getLastNearbyLocations().get(0).getLocationName());
        // The current point must carry the fixed custom name and current weather fetched for the
        // position.
        GMWeatherData current = PreferencesManager.getInstance().getLastCurrentPoint();
        assertEquals("Current location", current.getLocationCustomName());
        assertNotNull(current.getCurrentWeather(0));
    }

    @Test
    public void theLocationSearchTakesAFreshFixAndGivesUpWithoutOne() throws Exception {
        AppDriver.grantLocation();
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A network fix ten minutes old is rejected and one a minute old accepted, so the
        // freshness limit lies between those two ages.
        Location old = new Location(LocationManager.NETWORK_PROVIDER);
        old.setTime(System.currentTimeMillis() - 600000);
        assertFalse(GMLocationService.isCorrectTimeLocation(old));
        old.setTime(System.currentTimeMillis() - 60000);
        assertTrue(GMLocationService.isCorrectTimeLocation(old));

        // no fix, and GPS not allowed by the setting: both providers report nothing and the search ends;
        // a second request while the first waits starts the wait anew
        GMLocationService.findCurrentLocation(mApp, false);
        // The intent the call started is given to a service built by hand, so its start commands
        // and the looper's clock can be driven step by step.
        Intent find = shadowOf(mApp).getNextStartedService();
        ServiceController<GMLocationService> search = Robolectric.buildService(GMLocationService.class, find)
                .create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        search.startCommand(0, 2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Six seconds after the first request nothing has been reported, because the second
        // request at three seconds restarted the wait.
        assertTrue(broadcasts("ru.privara.privara.action.found_current_location").isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds later two results have arrived; the second names GPS and carries no
        // location, and the service has stopped itself.
        List<Intent> found = broadcasts("ru.privara.privara.action.found_current_location");
        assertEquals(2, found.size());
        assertEquals(LocationManager.GPS_PROVIDER, found.get(1).getStringExtra(GMLocationService.PARAM_TYPE_LOCATION));
        assertNull(found.get(1).getParcelableExtra(GMLocationService.PARAM_LOCATION));
        assertTrue(shadowOf(search.get()).isStoppedBySelf());

        // a search stopped midway reports nothing more
        Robolectric.buildService(GMLocationService.class, find).create().startCommand(0, 1).destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, broadcasts("ru.privara.privara.action.found_current_location").size());
    }

    @Test
    public void theVersionPageIsReadAndTheTickIsSent() throws Exception {
        // a two-digit part, as in the app's own 1.1.12
        WeatherServer.version = "1.1.13";
        try {
            // The version check must announce 1.1.13 read from the server; the finally block
            // restores the shared static so other tests see 1.1.12 again.
            ServiceController<GMService> service = Robolectric.buildService(GMService.class,
                    new Intent(GMService.ACTION_CHECK_VERSION)).create().startCommand(0, 1);
            AppDriver.settle(() -> !broadcasts(GMService.BROADCAST_ACTION_NEW_VERSION).isEmpty());
            assertEquals("1.1.13", broadcasts(GMService.BROADCAST_ACTION_NEW_VERSION).get(0).getStringExtra(GMService.PARAM_NEW_VERSION));
            // A tick intent sent to the same running service must give exactly one timer-tick
            // broadcast, checked at once without settling.
            service.withIntent(new Intent(GMService.ACTION_DUMMY_TIMER_TICK)).startCommand(0, 2);
            assertEquals(1, broadcasts(GMService.BROADCAST_ACTION_TIMER_TICK).size());
            service.destroy();
        } finally {
            WeatherServer.version = "1.1.12";
        }
    }

    @Test
    public void theNotificationShowsThePlaceAndOpensIt() throws Exception {
        stored(4364, new Date(0));
        PreferencesManager.getInstance().setEnabledStatusBarNotification(true);
        // The notification is enabled and bound to place 4364 before the service starts, so its
        // first update_notification command acts on that place.
        PreferencesManager.getInstance().setStatusbarNotificationLocationID(4364);
        ServiceController<GMScreenStateService> service = Robolectric.buildService(GMScreenStateService.class,
                new Intent("update_notification")).create().startCommand(0, 1);
        // the stored weather is stale, so an update starts; the next tick shows it
        AppDriver.settle(() -> PreferencesManager.getInstance().getLocationInfo(4364).getHourlyForecast() != null);
        // The tick makes the service redraw the notification from the weather that has now been
        // fetched.
        mApp.sendBroadcast(new Intent(GMService.BROADCAST_ACTION_TIMER_TICK));
        AppDriver.settle(() -> true);

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is the weather notification, and it must be ongoing so the user cannot
        // swipe it away.
        Notification notification = shadowOf(manager).getNotification(1);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The small icon's resource name encodes the shown temperature in the chosen unit, with
        // the minus sign turned into an underscore: -5 gives ic_temp_5.
        int temperature = UnitUtils.getTemperature(PreferencesManager.getInstance().getLocationInfo(4364).getCurrentWeather(0).getTemp(),
                PreferencesManager.getInstance().getTemperatureUnit());
        assertEquals("ic_temp" + String.valueOf(temperature).replace("-", "_"),
                mApp.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        // The RemoteViews are inflated into a real view tree so that the place name can be found
        // among its texts.
        View content = notification.contentView.apply(mApp, new FrameLayout(mApp));
        assertTrue(AppDriver.texts(content).contains("Kazan"));

        // Tapping the notification must open the main screen with the place ID as an extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActMain.class.getName(), open.getComponent().getClassName());
        assertEquals(4364, open.getIntExtra(GMNotificationBuilder.PARAM_NOTIFICATION_LOCATION_ID, 0));

        // turned off, it goes
        PreferencesManager.getInstance().setEnabledStatusBarNotification(false);
        service.withIntent(new Intent("update_notification")).startCommand(0, 2);
        assertNull(shadowOf(manager).getNotification(1));
        // the service stays in the foreground for the widgets' updates
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        // 222 is the ID of the foreground notification the service keeps, separate from
        // notification 1 that was just removed.
        assertEquals(222, shadowOf(service.get()).getLastForegroundNotificationId());
    }
}

/*
 * Exercises the place details screen, ActLocationsDetails, with weather from the local
 * WeatherServer and native graphics, so views get real sizes and positions. favourite stores a
 * stale favourite and waits until the update service has loaded its forecast; open starts the
 * screen with an action string and the place as an extra, then lets pending work run. The tests
 * cover what the card shows, the hourly strips, redraws on update broadcasts, the toolbar menu,
 * adding a nearby place to favourites, the new-version message and a language change made in
 * settings.
 */
package ru.privara.privara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.AppDriver;
import ru.privara.gmgraphics.ui.GMTimeList;
import ru.privara.gmnetworking.GMDataManager;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.gmutils.RedirectAPI;
import ru.privara.privara.R;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.service.GMService;
import ru.privara.privara.ui.preference.FragMainPreference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsScreenTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppDriver.useServer();
    }

    /** A favourite whose weather the update service has loaded. */
    private GMWeatherData favourite(int id) throws Exception {
        GMWeatherData place = new GMWeatherData();
        place.setLocationID(id);
        // Load date 0 marks the place stale, so the update service fetches it; the wait ends once
        // the stored copy has an hourly forecast.
        place.setLoadDate(new Date(0));
        PreferencesManager.getInstance().addFavoritesLocation(id);
        PreferencesManager.getInstance().addLocationInfo(place);
        GMIntentService.startUpdateWeatherInfo(mApp);
        AppDriver.settle(() -> PreferencesManager.getInstance().getLocationInfo(id).getHourlyForecast() != null);
        // The copy from preferences is returned, since that is where the fetched forecast is
        // found.
        return PreferencesManager.getInstance().getLocationInfo(id);
    }

    /**
     * The action tells the screen how to treat the place: these tests use ShowFavoritesLocation
     * for favourites and ShowCustomLocation for a nearby place.
     */
    private ActivityController<ActLocationsDetails> open(GMWeatherData place, String action) throws Exception {
        Intent intent = new Intent(mApp, ActLocationsDetails.class).setAction(action)
                .putExtra(GMWeatherData.class.getCanonicalName(), place);
        ActivityController<ActLocationsDetails> controller = Robolectric.buildActivity(ActLocationsDetails.class, intent).setup();
        AppDriver.settle(() -> true);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theCardShowsThePlaceAndItsWeather() throws Exception {
        GMWeatherData kazan = favourite(4364);
        ActLocationsDetails activity = open(kazan, "ShowFavoritesLocation").get();
        TextSwitcher name = activity.findViewById(R.id.text_location_name);
        assertEquals("Kazan", ((TextView) name.getCurrentView()).getText().toString());
        // the place's own clock, in the 12-hour format of the English defaults
        SimpleDateFormat local = new SimpleDateFormat("EEE, MMMM d, h:mm a", Locale.US);
        local.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The expected text comes from a GMT formatter applied to the place's current time, and
        // only a 14-character prefix of both strings is compared.
        assertEquals(local.format(kazan.getCurrentTime(0).getTime()).substring(0, 14),
                text(activity, R.id.text_date).substring(0, 14));
        assertTrue(text(activity, R.id.text_weather_and_wind_descr).startsWith(kazan.getCurrentWeather(0).getWeatherDescription()));
        assertEquals("Updated just now", text(activity, R.id.text_updated_time));

        // the hourly strips hold the forecast, in the order chosen in the settings
        GMTimeList times = activity.findViewById(R.id.timeListHourly);
        // The time list must be wide enough for every hourly entry, less two item widths: 10
        // entries of width 50 need at least 400.
        assertTrue(times.getWidth() >= kazan.getHourlyForecast().size() * times.getItemWidth() - times.getItemWidth() * 2);
        LinearLayout rows = activity.findViewById(R.id.llHourlyWidgetDetails);
        // With the default settings seven detail rows are expected, the picture row first and the
        // precipitation row last.
        assertEquals(7, rows.getChildCount());
        assertTrue(rows.getChildAt(0).findViewById(R.id.weatherBitmapViewHourly) != null);
        assertTrue(rows.getChildAt(6).findViewById(R.id.indPrecipitationHourly) != null);
    }

    @Test
    public void withoutThePicturesTheStripsShowAndSnapToAColumn() throws Exception {
        // Only detail widgets 1 and 2 are kept, yet both strips must still show and the no-data
        // label stay invisible.
        PreferencesManager.getInstance().setUsedDetailWidgets(new ArrayList<>(Arrays.asList(1, 2)));
        ActLocationsDetails activity = open(favourite(4364), "ShowFavoritesLocation").get();
        for (int strip : new int[]{R.id.scrollHourly, R.id.scrollDaily}) {
            assertEquals(View.VISIBLE, activity.findViewById(strip).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvNoDataHourly).getVisibility());
        GMTimeList times = activity.findViewById(R.id.timeListHourly);
        View hourly = activity.findViewById(R.id.scrollHourly);
        // Scrolled two thirds of an item, the strip must snap to a whole column once
        // onScrollFinished runs: with item width 90 it moves from 60 to 90.
        hourly.scrollTo(times.getItemWidth() * 2 / 3, 0);
        activity.onScrollFinished(hourly);
        AppDriver.settle(() -> hourly.getScrollX() == times.getItemWidth());
    }

    @Test
    public void anUpdateOfThePlaceRedrawsItsPage() throws Exception {
        GMWeatherData kazan = favourite(4364);
        ActLocationsDetails activity = open(kazan, "ShowFavoritesLocation").get();
        GMWeatherData stored = PreferencesManager.getInstance().getLocationInfo(4364);
        // The stored copy is renamed and given a load time within the last hour, so the redraw can
        // be seen in the name and in an updated-time text without hours.
        stored.setLocationName("Kazan-on-Volga");
        // loaded in the last hour, up to the minute before this hour began
        int minutes = Calendar.getInstance().get(Calendar.MINUTE) + 1;
        stored.setLoadDate(new Date(System.currentTimeMillis() - minutes * 60000L));
        PreferencesManager.getInstance().addLocationInfo(stored);
        // every sender names the place under "locationID"
        mApp.sendBroadcast(new Intent(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED).putExtra("locationID", 4364));
        TextSwitcher name = activity.findViewById(R.id.text_location_name);
        AppDriver.settle(() -> "Kazan-on-Volga".contentEquals(((TextView) name.getCurrentView()).getText()));
        // At minute 59, minutes is 60 and the load lies a full hour back, so only then is the
        // no-hour check skipped.
        if (minutes < 60) {
            assertFalse(text(activity, R.id.text_updated_time).contains("hour"));
        }

        // an update of the current location leaves a favourite's page as it is
        stored.setLocationName("Elsewhere");
        // The renamed data is written only as the current point; the current-location broadcast
        // must not redraw this favourite's page.
        PreferencesManager.getInstance().writeLastCurrentPoint(stored);
        mApp.sendBroadcast(new Intent(GMIntentService.BROADCAST_ACTION_UPDATED_CURRENT_LOCATION_WEATHER));
        AppDriver.settle(() -> true);
        assertEquals("Kazan-on-Volga", ((TextView) name.getCurrentView()).getText().toString());
    }

    @Test
    public void theMenuOpensTheWebPageAndDeletesTheFavourite() throws Exception {
        GMWeatherData kazan = favourite(4364);
        ActLocationsDetails activity = open(kazan, "ShowFavoritesLocation").get();
        // the toolbar's More-options button shows within the toolbar, and a tap on it opens the menu
        Toolbar toolbar = activity.findViewById(R.id.tbLocationsDetailsAction);
        ArrayList<View> found = new ArrayList<>();
        // The overflow button is found by its content description, and its screen position must
        // fall within the toolbar's vertical bounds.
        toolbar.findViewsWithText(found, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View more = found.get(0);
        int[] bar = new int[2], button = new int[2];
        toolbar.getLocationOnScreen(bar);
        more.getLocationOnScreen(button);
        assertTrue(button[1] >= bar[1] && button[1] + more.getHeight() <= bar[1] + toolbar.getHeight());
        more.performClick();
        AppDriver.settle(() -> true);
        // The web item must start a VIEW intent for the place's hourly page URL, built by
        // RedirectAPI in English.
        AppDriver.choosePopupItem(R.id.action_open_in_web);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(RedirectAPI.getCityURL(4364, "weather_hourly", "en", "en"), web.getDataString());

        more.performClick();
        AppDriver.settle(() -> true);
        // Deleting the only favourite empties the list and finishes the screen.
        AppDriver.choosePopupItem(R.id.action_delete_from_favorite);
        AppDriver.settle(activity::isFinishing);
        assertTrue(PreferencesManager.getInstance().getFavoritesList().isEmpty());
        // the last page left, so the screen went back to the list with its result
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ActLocationsDetails.TYPE_BACK_BACK_BUTTON,
                shadowOf(activity).getResultIntent().getIntExtra(ActLocationsDetails.INTENT_RESULT_PARAM_TYPE_BACK, -1));
    }

    @Test
    public void aNearbyPlaceIsAddedToFavouritesFromItsPage() throws Exception {
        // Sochi is found by a name search and stored stale without being a favourite, then opened
        // as a custom location.
        GMWeatherData sochi = GMDataManager.getInstance().getLocationsByName("Sochi", 1, 5000, "en", true, null).get(0);
        sochi.setLoadDate(new Date(0));
        PreferencesManager.getInstance().addLocationInfo(sochi);
        ActivityController<ActLocationsDetails> controller = open(sochi, "ShowCustomLocation");
        // the place's forecast is fetched on opening
        AppDriver.settle(() -> PreferencesManager.getInstance().getLocationInfo(sochi.getLocationID()).getHourlyForecast() != null);
        // Menu items go straight to onOptionsItemSelected; Home then leaves a result that flags
        // the added favourite.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_favorites));
        assertEquals(Arrays.asList(sochi.getLocationID()), PreferencesManager.getInstance().getFavoritesList());
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(shadowOf(controller.get()).getResultIntent().getBooleanExtra(ActLocationsDetails.INTENT_RESULT_ADD_TO_FAVORITE, false));
    }

    @Test
    public void aNewerVersionShowsItsMessage() throws Exception {
        ActLocationsDetails activity = open(favourite(4364), "ShowFavoritesLocation").get();
        // A new-version broadcast must show a toast naming the version and reveal the message item
        // in the toolbar.
        mApp.sendBroadcast(new Intent(GMService.BROADCAST_ACTION_NEW_VERSION).putExtra(GMService.PARAM_NEW_VERSION, "1.2.0"));
        AppDriver.settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Version 1.2.0 is available", ShadowToast.getTextOfLatestToast());
        assertTrue(((Toolbar) activity.findViewById(R.id.tbLocationsDetailsAction)).getMenu().findItem(R.id.action_message).isVisible());
    }

    @Test
    public void backFromSettingsFetchesTheNamesInTheNewLanguage() throws Exception {
        ActLocationsDetails activity = open(favourite(4364), "ShowFavoritesLocation").get();
        // Settings is opened from the menu, the language preference is switched to ru, and the
        // settings result reports the change; the screen must then fetch the place again, which
        // gives its Russian name.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(mApp.getString(R.string.pref_key_language), "ru").commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK,
                new Intent().putExtra(FragMainPreference.TAG_IS_LANGUAGE_CHANGED, true));
        AppDriver.settle(() -> "Казань".equals(PreferencesManager.getInstance().getLocationInfo(4364).getLocationName()));
    }
}

/*
 * Robolectric tests for the settings screen, opened the way the main screen's menu opens it. They
 * cover the main list of choices, the units, the order and choice of weather parameters, the
 * status bar notification and the watch place. Preferences live in the platform's
 * android.preference fragments, so the tests use getFragmentManager and drive changes by calling
 * each preference's listeners directly. Each sub-screen is switched in through an ActPreference
 * click method and executePendingTransactions before its preferences or views are read. Results
 * are checked through PreferencesManager, recorded service and activity starts, and the activity's
 * result code and intent.
 */
package ru.privara.privara.ui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import ru.privara.AppDriver;
import ru.privara.gmnetworking.GMDataManager;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.gmutils.RedirectAPI;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.UnitUtils;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.ui.ActMain;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used for the package manager in the feedback check.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the place lookups below use the same AppDriver setup.
        AppDriver.useServer();
    }

    /** The settings as the main screen's menu opens them. */
    private ActPreference openSettings() throws Exception {
        // The settings are opened from the main screen's menu. The recorded intent is then used to
        // build ActPreference, so it starts with the same extras as on a device.
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ActPreference settings = Robolectric.buildActivity(ActPreference.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.settle(() -> true);
        return settings;
    }

    private static PreferenceFragment shown(ActPreference settings) {
        // Settings use the platform FragmentManager, not the support one, because the screens are
        // android.preference fragments in pref_content.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.pref_content);
    }

    private static Preference pref(ActPreference settings, int key) {
        // Turns a key resource into its string and asks the shown fragment for it. Gets null when
        // that preference is absent from the current screen.
        return shown(settings).findPreference(settings.getString(key));
    }

    private static void change(Preference preference, Object value) {
        // Calls the preference's change listener directly, without the Preference storing the
        // value itself. The tests see only what the listener does, and its return value is
        // ignored.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void mainSettingsShowTheChoicesAndReportTheirChange() throws Exception {
        // Location is granted so the GPS switch below acts on a running search.
        AppDriver.grantLocation();
        ActPreference settings = openSettings();
        View header = settings.findViewById(R.id.tvVersion);
        assertEquals("Version 1.1.12", ((android.widget.TextView) header).getText().toString());
        assertEquals("English", pref(settings, R.string.pref_key_language).getSummary());
        // 10 m/s in the English default unit
        assertEquals("Show wind from 22 mph", pref(settings, R.string.pref_key_only_strong_wind).getSummary());
        // no watch manager here
        assertNull(pref(settings, R.string.pref_key_samsung_gear_settings_category));

        change(pref(settings, R.string.pref_key_language), "ru");
        assertEquals("Russian", pref(settings, R.string.pref_key_language).getSummary());
        // The result intent carries the language flag, so the screen that opened settings can tell
        // that the language changed.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(FragMainPreference.TAG_IS_LANGUAGE_CHANGED, false));

        // turning GPS off stops a running position search
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        change(pref(settings, R.string.pref_key_enable_gps), false);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GMLocationService.class.getName(), stop.getComponent().getClassName());
        // Any change marks the result as RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        Preference site = pref(settings, R.string.pref_key_open_privara);
        site.getOnPreferenceClickListener().onPreferenceClick(site);
        // The home page opens as a view intent whose data is the URL RedirectAPI builds for
        // English.
        assertEquals(RedirectAPI.getHomeUrl("en", "en"), shadowOf(settings).getNextStartedActivity().getDataString());

        // feedback goes to its page where one can open it, else to a mail
        Preference feedback = pref(settings, R.string.pref_key_send_feedback);
        // Registering a handler for a mailto SENDTO intent makes a mail app resolvable, so
        // feedback must fall back to mail.
        Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new android.content.pm.ActivityInfo();
        mailer.activityInfo.packageName = "mail.app";
        mailer.activityInfo.name = "Mail";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(mail, mailer);
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void unitsShowTheChoiceAndConvert() throws Exception {
        ActPreference settings = openSettings();
        settings.onUnitsClick();
        // The units screen is switched in by a fragment transaction; executing it at once makes
        // the preferences below findable.
        settings.getFragmentManager().executePendingTransactions();
        ListPreference temperature = (ListPreference) pref(settings, R.string.pref_key_temperature);
        // "0" is the entry value for Celsius, shown as the summary "°C".
        change(temperature, "0");
        assertEquals("°C", temperature.getSummary());

        // The expected values fit 20 × 9/5 + 32 = 68 °F, 10 m/s × 3.6 = 36 km/h and 10 × 1.944 ≈
        // 19 knots. They also fit 750 mmHg × 1.333 ≈ 1000 hPa, 10 km × 0.621 ≈ 6 miles and 1 mm ÷
        // 25.4 ≈ 0.04 in.
        assertEquals(68, UnitUtils.getTemperature(20, PreferencesManager.TEMPERATURE_UNITS_F));
        assertEquals("+20", UnitUtils.getFormattedTemperatureValue(20, PreferencesManager.TEMPERATURE_UNITS_C));
        assertEquals(36, UnitUtils.getWindSpeed(10, PreferencesManager.SPEED_UNITS_KMH));
        assertEquals(19, UnitUtils.getWindSpeed(10, PreferencesManager.SPEED_UNITS_KN));
        assertEquals(1000f, UnitUtils.getPressure(750, PreferencesManager.PRESSURE_UNIT_HPA), 1f);
        assertEquals(6, UnitUtils.getDistance(10, PreferencesManager.DISTANCE_UNITS_MILE));
        assertEquals(0.04, UnitUtils.getPrecipitation(1.0, PreferencesManager.PRECIPITATION_INCH), 0.001);
    }

    @Test
    public void weatherParametersApplyStoresTheOrderAndTheChoice() throws Exception {
        ActPreference settings = openSettings();
        settings.onWeatherParametersClick();
        settings.getFragmentManager().executePendingTransactions();
        AppDriver.settle(() -> true);
        // The parameter list is found by its view tag and laid out so its view holders exist.
        RecyclerView list = shown(settings).getView().findViewWithTag("weather_details");
        list.measure(0, 0);
        list.layout(0, 0, 320, 600);
        // the rows are wind, humidity, pressure, geomagnetic, precipitation: drop pressure, swap the first two
        ((CheckBox) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cbIsUse)).setChecked(false);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper helper = null;
        // Goes through every decoration, since the touch helper's index is not fixed on this list.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        ((ItemTouchHelper.Callback) callback.get(helper)).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        // a pause, as when the app goes to the background, keeps the shown rows
        shown(settings).onPause();
        shown(settings).onResume();
        assertEquals(5, list.getAdapter().getItemCount());
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.itemApply));
        // Ids 0 and 1 stay in front. The five rows are ids 2 to 6 (wind 2, humidity 3, pressure 4,
        // geomagnetic 5, precipitation 6). The swap gives 3, 2, and dropping pressure removes 4
        // from the used list only.
        assertEquals(Arrays.asList(0, 1, 3, 2, 5, 6), PreferencesManager.getInstance().getUsedDetailWidgets());
        assertEquals(Arrays.asList(0, 1, 3, 2, 4, 5, 6), PreferencesManager.getInstance().getSortedDetailWidgets());

        // rotated while the order is shown, the screen keeps it and Apply still saves it
        ActivityController<ActPreference> rotated = Robolectric.buildActivity(ActPreference.class, settings.getIntent()).setup();
        rotated.get().onWeatherParametersClick();
        rotated.get().getFragmentManager().executePendingTransactions();
        rotated.recreate();
        AppDriver.settle(() -> true);
        assertTrue(rotated.get().getFragmentManager().findFragmentById(R.id.pref_content) instanceof FragSortDetailWidgetsPreference);
        assertTrue(shadowOf(rotated.get()).getOptionsMenu().findItem(R.id.itemApply).isVisible());
        rotated.get().onOptionsItemSelected(new RoboMenuItem(R.id.itemApply));
        assertTrue(rotated.get().isFinishing());
    }

    @Test
    public void theNotificationNeedsAPlaceAndShowsTheChosenOne() throws Exception {
        ActPreference settings = openSettings();
        settings.onStatusbarNotificationSettingsClick();
        settings.getFragmentManager().executePendingTransactions();
        View root = shown(settings).getView();
        // Enabling the notification stores the flag and starts GMScreenStateService.
        root.findViewById(R.id.llEnableSBNotification).performClick();
        assertTrue(PreferencesManager.getInstance().isEnableStatusBarNotification());
        assertEquals(GMScreenStateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // no place and no current location: Apply asks for one
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.itemApply));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(!settings.isFinishing());
        // The positive button leads on to the place search.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(() -> true);

        // the search hands the chosen place to the notification settings
        GMWeatherData kazan = GMDataManager.getInstance().getLocationsByName("Kazan", 1, 5000, "en", true, null).get(0);
        // The found place is passed back through the activity, which stores it as the
        // notification's location id; Apply can then finish.
        settings.onSelectedFindLocation(kazan);
        AppDriver.settle(() -> true);
        assertEquals(kazan.getLocationID(), PreferencesManager.getInstance().getStatusBarNotificationLocationID());
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.itemApply));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theWatchStoresTheChosenPlace() throws Exception {
        ActPreference settings = openSettings();
        settings.onSamsungGearWatchSettingsClick();
        settings.getFragmentManager().executePendingTransactions();
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.itemApply));
        // Apply on the watch screen without a chosen place shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        settings.onSamsungFindLocationClick();
        AppDriver.settle(() -> true);
        GMWeatherData sochi = GMDataManager.getInstance().getLocationsByName("Sochi", 1, 5000, "en", true, null).get(0);
        // The place found by the search is stored as the watch's location id once Apply is
        // pressed.
        settings.onSelectedFindLocation(sochi);
        AppDriver.settle(() -> true);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.itemApply));
        assertEquals(sochi.getLocationID(), PreferencesManager.getInstance().getWatchSamsungGearLocationID());
    }
}

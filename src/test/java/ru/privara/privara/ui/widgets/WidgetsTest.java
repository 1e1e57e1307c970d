/*
 * Exercises the app's home-screen widgets under Robolectric: each test binds widgets to the shadow
 * AppWidgetManager with a size in cells, ties them to a stored place, and then configures, draws,
 * refreshes, clicks or deletes them. Results are read back from PreferencesManager,
 * WidgetPreferenceManager or the views the shadow manager inflates from the widgets' last update.
 * The helpers depend on each other in order: storedPlace must load a place before a widget can
 * show it, place must bind an ID before settings or updates for it mean anything, and configured
 * builds on place. Background work is awaited through AppDriver.settle, which each call hands the
 * condition that the next assertion needs.
 */
package ru.privara.privara.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import ru.privara.AppDriver;
import ru.privara.gmnetworking.GMDataManager;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.ActMain;
import ru.privara.privara.ui.FragFindLocations;
import ru.privara.privara.ui.widgets.preference.ActWidgetSettings;
import ru.privara.privara.ui.widgets.preference.WidgetPreferenceManager;

/**
 * Native graphics mode lets the widget pictures really be rendered, which the bitmap assertions on
 * imvData and imvClock depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * On Robolectric this manager is backed by ShadowAppWidgetManager, which holds the bound
     * widgets and the views inflated from their last update; the tests reach those through
     * shadowOf(mWidgets).
     */
    private final AppWidgetManager mWidgets = AppWidgetManager.getInstance(mApp);
    /**
     * Source of widget IDs for place and for the unbound ID in the first test. JUnit builds a new
     * instance for each test, so every test counts up from 40 and no ID repeats within a test.
     */
    private int mNextId = 40;

    @Before
    public void setUp() throws Exception {
        AppDriver.useServer();
    }

    /** A widget of the provider placed on the home screen, as the launcher binds it. */
    private int place(Class<? extends AppWidgetProvider> provider, int columns, int rows) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(mApp, provider);
        int id = mNextId++;
        // Registers the ID as a widget the launcher holds; the last check of the first test shows
        // that the settings activity behaves differently for an ID that was never bound.
        shadowOf(mWidgets).addBoundWidget(id, info);
        Bundle options = new Bundle();
        // Each cell counts as 74 in the options, and min equals max, so the widget gets one fixed
        // size: 4 by 2 cells gives 296 by 148.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, columns * 74);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, columns * 74);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, rows * 74);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, rows * 74);
        mWidgets.updateAppWidgetOptions(id, options);
        return id;
    }

    /** A stored place with its weather, loaded by the update service. */
    private int storedPlace(int id) throws Exception {
        GMWeatherData place = new GMWeatherData();
        place.setLocationID(id);
        // A load date of 0 makes the record as old as possible, so the update started next has
        // reason to fetch it.
        place.setLoadDate(new Date(0));
        PreferencesManager.getInstance().addFavoritesLocation(id);
        PreferencesManager.getInstance().addLocationInfo(place);
        GMIntentService.startUpdateLocationWeatherInfo(mApp, id, true);
        // The record built here sets no hourly forecast, so a non-null one shows that the fetched
        // data has been stored.
        AppDriver.settle(() -> PreferencesManager.getInstance().getLocationInfo(id).getHourlyForecast() != null);
        return id;
    }

    private int configured(Class<? extends AppWidgetProvider> provider, int columns, int rows, int type, int locationID) {
        int id = place(provider, columns, rows);
        // Writes the per-widget view type and location and registers the ID in the app's widget
        // list; the first test asserts these same entries after a real apply in the settings
        // screen, so this stands in for that screen.
        WidgetPreferenceManager settings = new WidgetPreferenceManager(mApp, id);
        settings.setWidgetViewType(type);
        settings.setWidgetLocationID(locationID);
        PreferencesManager.getInstance().addWidgetID(id);
        return id;
    }

    @Test
    public void configuringAWidgetNeedsAPlaceAndDrawsIt() throws Exception {
        int kazan = storedPlace(4364);
        for (Class<? extends AppWidgetProvider> provider : Arrays.asList(PrivaraWidget4x2.class, PrivaraWidget4x3Ext.class)) {
            // The 4x2 provider gets 2 rows and the 4x3Ext provider 3, each 4 columns wide.
            int id = place(provider, 4, provider == PrivaraWidget4x2.class ? 2 : 3);
            ArrayList<GMWeatherData> history = new ArrayList<>();
            for (int historyID : new int[]{1, 2}) {
                GMWeatherData entry = new GMWeatherData();
                entry.setLocationID(historyID);
                history.add(entry);
            }
            // The history is saved again on every pass, because the first pass deletes one of its
            // entries.
            PreferencesManager.getInstance().saveFoundList(history);
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(mApp, ActWidgetSettings.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // setup() takes the activity through create, start and resume, as the launcher does
            // when it opens it.
            ActWidgetSettings settings = Robolectric.buildActivity(ActWidgetSettings.class, configure).setup().get();
            AppDriver.settle(() -> true);
            // Applying before any place has been chosen must show a dialog. The code below then
            // expects FragFindLocations in pref_content, so the positive button is meant to lead
            // to the place search.
            settings.onOptionsItemSelected(new RoboMenuItem(R.id.itemApply));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.settle(() -> true);
            // the favourite comes first, then the history; deleting a history row removes that entry
            FragFindLocations search = (FragFindLocations) settings.getSupportFragmentManager().findFragmentById(R.id.pref_content);
            // The assertion below requires that, after a long click on row 2 and the delete item,
            // the first remaining found entry has ID 2; so that row maps to the history entry with
            // ID 1.
            search.onItemLongClick(search.getListView(), search.getListView(), 2, 0);
            AppDriver.choosePopupItem(R.id.itemDeleteFoundLocation);
            assertEquals(2, PreferencesManager.getInstance().getFoundList().get(0).getLocationID());
            // Passes the stored record directly, as picking that row would.
            settings.onSelectedFindLocation(PreferencesManager.getInstance().getLocationInfo(kazan));
            AppDriver.settle(() -> true);

            // With a place chosen, apply must finish with RESULT_OK, return the widget ID,
            // register the widget and store the place.
            settings.onOptionsItemSelected(new RoboMenuItem(R.id.itemApply));
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
            assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            assertTrue(PreferencesManager.getInstance().getWidgetIDs().contains(id));
            assertEquals(kazan, new WidgetPreferenceManager(mApp, id).getWidgetLocationID());
            // The widget must be drawn without any further call from the test, and its main
            // picture must hold a bitmap.
            AppDriver.settle(() -> shadowOf(mWidgets).getViewFor(id) != null);
            ImageView picture = shadowOf(mWidgets).getViewFor(id).findViewById(R.id.imvData);
            assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        }

        // settings for a widget the launcher no longer holds open without previews
        Intent gone = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(mApp, ActWidgetSettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mNextId++);
        // This ID was taken from the counter but never bound with addBoundWidget, so the launcher
        // holds no such widget and the preview pager must be missing.
        assertNull(Robolectric.buildActivity(ActWidgetSettings.class, gone).setup().get().findViewById(R.id.vpWidgetPreview));
    }

    private View drawn(int id) throws Exception {
        // Asks the service to redraw this widget, then waits until the shadow manager holds an
        // inflated view for it and returns that view for the text and image checks.
        GMWidgetService.updateViewWidget(mApp, id);
        AppDriver.settle(() -> shadowOf(mWidgets).getViewFor(id) != null);
        return shadowOf(mWidgets).getViewFor(id);
    }

    @Test
    public void eachKindOfWidgetShowsThePlace() throws Exception {
        int kazan = storedPlace(4364);
        // One widget of each provider, each with a type that suits its size, must show the stored
        // place's name.
        assertTrue(AppDriver.texts(drawn(configured(PrivaraWidget1x1.class, 1, 1, WidgetBuilder.TYPE_ICON_HOURLY, kazan))).contains("Kazan"));
        assertTrue(AppDriver.texts(drawn(configured(PrivaraWidget2x1.class, 2, 1, WidgetBuilder.TYPE_2x1_DAILY, kazan))).contains("Kazan"));
        assertTrue(AppDriver.texts(drawn(configured(PrivaraWidget4x1_FactAndForecast.class, 4, 1,
                WidgetBuilder.TYPE_FACT_AND_FORECAST_HOURLY, kazan))).contains("Kazan"));
        // The 4x3 provider is placed 4 by 4 cells here, which gives 296 by 296.
        int clock = configured(PrivaraWidget4x3.class, 4, 4, WidgetBuilder.TYPE_TEMPERATURE_HISTOGRAM_DAILY, kazan);
        // The clock setting is written before the first draw, so that draw already sees it.
        new WidgetPreferenceManager(mApp, clock).setIsShowClock(true);
        ImageView time = drawn(clock).findViewById(R.id.imvClock);
        assertNotNull(((BitmapDrawable) time.getDrawable()).getBitmap());
        // Besides the clock picture, the widget's with-time flag must read true after drawing.
        assertTrue(new WidgetPreferenceManager(mApp, clock).getWithTime());
    }

    @Test
    public void anUpdateFetchesOnlyDataOlderThanTheInterval() throws Exception {
        int kazan = storedPlace(4364);
        GMWeatherData stored = PreferencesManager.getInstance().getLocationInfo(kazan);
        // The stored record is renamed locally; only a new fetch can bring back the name "Kazan".
        stored.setLocationName("kept");
        PreferencesManager.getInstance().addLocationInfo(stored);
        int id = configured(PrivaraWidget1x1.class, 1, 1, WidgetBuilder.TYPE_ICON_HOURLY, kazan);
        // A non-forced update of data just loaded by storedPlace must fetch nothing. There is no
        // change to wait for, so settle gets an always-true condition, and the name must still be
        // "kept".
        GMWidgetService.updateWidget(mApp, id, false);
        AppDriver.settle(() -> true);
        assertEquals("kept", PreferencesManager.getInstance().getLocationInfo(kazan).getLocationName());
        // stored still carries the name "kept"; with its load date set back to 0, a non-forced
        // update must fetch again and restore "Kazan".
        stored.setLoadDate(new Date(0));
        PreferencesManager.getInstance().addLocationInfo(stored);
        GMWidgetService.updateWidget(mApp, id, false);
        AppDriver.settle(() -> "Kazan".equals(PreferencesManager.getInstance().getLocationInfo(kazan).getLocationName()));

        // a forced update, as from the widget's refresh button, fetches fresh data too
        stored.setLoadDate(new Date());
        PreferencesManager.getInstance().addLocationInfo(stored);
        // A current load date would stop a non-forced update, so only the force flag explains the
        // fetch awaited here.
        GMWidgetService.updateWidget(mApp, id, true);
        AppDriver.settle(() -> "Kazan".equals(PreferencesManager.getInstance().getLocationInfo(kazan).getLocationName()));
    }

    @Test
    public void theButtonsRefreshOpenTheSettingsAndThePlace() throws Exception {
        int kazan = storedPlace(4364);
        int id = configured(PrivaraWidget1x1.class, 1, 1, WidgetBuilder.TYPE_ICON_HOURLY, kazan);
        View widget = drawn(id);

        // Robolectric fires the click handler set through RemoteViews. getNextStartedActivity
        // removes the oldest started intent, so each click is checked right after it.
        widget.findViewById(R.id.flShowSettings).performClick();
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ActWidgetSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        widget.findViewById(R.id.rlMainContent).performClick();
        Intent app = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), app.getComponent().getClassName());
        assertEquals(id, app.getIntExtra(PrivaraWidget.ARG_WIDGET_ID, 0));

        // refresh: through the broadcast to the work queue, for this widget alone
        widget.findViewById(R.id.vUpdateWidget).performClick();
        // "Updated" in the redrawn widget's texts shows that the refresh went through and redrew
        // this widget.
        AppDriver.settle(() -> AppDriver.texts(shadowOf(mWidgets).getViewFor(id)).contains("Updated"));
    }

    @Test
    public void aCurrentLocationWidgetFollowsThePositionOrTheCellTower() throws Exception {
        AppDriver.grantLocation();
        // A location ID of -1 makes the widget follow the current position instead of a stored
        // place.
        int id = configured(PrivaraWidget1x1.class, 1, 1, WidgetBuilder.TYPE_ICON_HOURLY, -1);
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // The network provider must be on, or the simulated fix below would not count as a
        // position from that provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(54.71);
        here.setLongitude(20.45);
        here.setAccuracy(50);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        GMWidgetService.updateWidget(mApp, id, true);
        // The position must be turned into a current point with ID 4225.
        AppDriver.settle(() -> PreferencesManager.getInstance().getLastCurrentPoint() != null
                && PreferencesManager.getInstance().getLastCurrentPoint().getLocationID() == 4225);

        // without the position the serving cell tells the place
        shadowOf(mApp).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is the MCC followed by the MNC, as TelephonyManager reports it;
        // together with the LAC and cell ID below it names the serving cell.
        shadowOf(telephony).setNetworkOperator("25002");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7702, 2002);
        shadowOf(telephony).setCellLocation(cell);
        GMWidgetService.updateWidget(mApp, id, true);
        AppDriver.settle(() -> PreferencesManager.getInstance().getLastCurrentPoint().getLocationID() == 4079);
    }

    @Test
    public void anUpdateOfThePlaceRedrawsItsWidgetsAndDeletingClearsTheSettings() throws Exception {
        int kazan = storedPlace(4364);
        int id = configured(PrivaraWidget4x1_FactAndForecast.class, 4, 1, WidgetBuilder.TYPE_FACT_AND_FORECAST_DAILY, kazan);
        // The package is set so the broadcast reaches the app's own receivers. The widget has not
        // been drawn before this point, so a view appearing shows that the broadcast redrew it.
        mApp.sendBroadcast(new Intent(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED).putExtra("locationID", kazan).setPackage(mApp.getPackageName()));
        AppDriver.settle(() -> shadowOf(mWidgets).getViewFor(id) != null);

        // a new size redraws it
        shadowOf(mWidgets).setAlwaysRecreateViewsDuringUpdate(true);
        View before = shadowOf(mWidgets).getViewFor(id);
        Bundle wider = new Bundle();
        wider.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 5 * 74);
        // Only the minimum width (5 cells, 370) and the maximum height (1 cell, 74) are given. The
        // options are stored first and the provider callback is then called directly, so the
        // callback sees them.
        wider.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 74);
        mWidgets.updateAppWidgetOptions(id, wider);
        new PrivaraWidget4x1_FactAndForecast().onAppWidgetOptionsChanged(mApp, mWidgets, id, wider);
        AppDriver.settle(() -> shadowOf(mWidgets).getViewFor(id) != before);

        // Deleting must drop the ID from the app's widget list and reset its stored location to
        // -1.
        new PrivaraWidget4x1_FactAndForecast().onDeleted(mApp, new int[]{id});
        assertFalse(PreferencesManager.getInstance().getWidgetIDs().contains(id));
        assertEquals(-1, new WidgetPreferenceManager(mApp, id).getWidgetLocationID());
    }
}

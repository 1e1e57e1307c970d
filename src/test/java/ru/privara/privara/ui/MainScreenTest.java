/*
 * Robolectric tests that drive the main screen end to end: the nearby tab, favourites, place
 * search, the rename and sort screens, and deep links. Each test picks its tab through launch,
 * which writes the last tab index before building ActMain. It then reaches the fragments inside
 * flMainContent through child, and reads list rows as pipe-joined text through rowTexts. State
 * passes between steps only through the PreferencesManager singleton and broadcasts, so a test
 * writes preferences first and then sends GMIntentService's update broadcast. Services and started
 * activities are only recorded by Robolectric, so tests read the recorded intents and build any
 * service or screen they need themselves.
 */
package ru.privara.privara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import ru.privara.AppDriver;
import ru.privara.gmnetworking.GMDataManager;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.privara.GMEntry;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.URLSchemeAPI;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.ui.dialogs.GMInfoDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The Robolectric application, used here for system services, resources and broadcasts.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so all name and coordinate lookups below go through the same
        // AppDriver setup.
        AppDriver.useServer();
    }

    /**
     * Looks among the child fragments of whatever sits in flMainContent and returns the first of
     * the requested type. A missing one fails with its class name rather than a null. If
     * flMainContent holds no fragment, the call on list throws NullPointerException instead.
     */
    private static <T extends Fragment> T child(ActMain activity, Class<T> type) {
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.flMainContent);
        for (Fragment f : list.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Inflates a fresh row (null convertView) for the position and appends each TextView's text
     * followed by '|', in the order of ids. For example, name and temperature give "Kazan|+12|",
     * which is why the regexes below end in \|. Each id must be a TextView in that row.
     */
    private static String rowTexts(ListView list, int position, int... ids) {
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        return s.toString();
    }

    /**
     * The tab index is written before the activity is built, so ActMain opens on it: 0 is the
     * nearby list and 1 is favourites in the tests below. setup() runs the activity up to resumed
     * and visible.
     */
    private ActMain launch(int tab) {
        PreferencesManager.getInstance().writeLastMainTabIndex(tab);
        return Robolectric.buildActivity(ActMain.class).setup().get();
    }

    /** A favourite added the way the lists add one, with its weather loaded. */
    private GMWeatherData addFavourite(ActMain activity, String name) throws Exception {
        // Takes the first match of the lookup, so get(0) throws if the name finds nothing. The
        // place is then added through the list fragment itself rather than written to preferences.
        GMWeatherData place = GMDataManager.getInstance().getLocationsByName(name, 1, 5000, "en", true, null).get(0);
        ((FragLocationsList) activity.getSupportFragmentManager().findFragmentById(R.id.flMainContent)).onAddToFavoritesList(place);
        // The hourly forecast in the stored info is the sign that the place's weather has been
        // fetched and saved. Callers can render its row only after that.
        AppDriver.settle(() -> PreferencesManager.getInstance().getLocationInfo(place.getLocationID()).getHourlyForecast() != null);
        return place;
    }

    @Test
    public void nearbyListsThePlacesAroundThePosition() throws Exception {
        // Permission is granted before launch, so the nearby tab takes the permitted path instead
        // of showing the denied view.
        AppDriver.grantLocation();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        here.setAccuracy(100);
        // A current timestamp keeps the simulated fix from looking stale.
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled for the simulated fix to be delivered.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);

        ActMain activity = launch(0);
        // Launch only records the service start. The test builds GMLocationService from that
        // intent and runs startCommand itself so the search actually happens.
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GMLocationService.class.getName(), search.getComponent().getClassName());
        Robolectric.buildService(GMLocationService.class, search).create().startCommand(0, 1);

        FragNearbyLocations nearby = child(activity, FragNearbyLocations.class);
        // More than 3 rows means at least a header, one airport or station row and further places.
        AppDriver.settle(() -> nearby.getListAdapter() != null && nearby.getListAdapter().getCount() > 3);
        ListAdapter rows = nearby.getListAdapter();
        // airports and stations first, under their own header, then the places
        assertNull(((GMEntry) rows.getItem(0)).getValue());
        assertTrue(((GMEntry) rows.getItem(1)).getValue().getLocationKind().matches("[AMF]"));
        // Position 1 is the first airport or station row. The regex accepts, for example,
        // "Moscow|3 miles|+41|" or "Moscow|less than 1 mile|-2|".
        String row = rowTexts(nearby.getListView(), 1, R.id.text_location_name, R.id.text_second_line, R.id.text_temperature);
        // English defaults: miles and Fahrenheit
        assertTrue(row, row.matches(".+\\|(\\d+ miles?|less than 1 mile)\\|[-+]?\\d+\\|"));

        // a nearby place opens alone, in custom mode (taps within a second of the last are dropped)
        Thread.sleep(1100);
        // The view argument can be null here, since only the position picks the entry.
        nearby.onListItemClick(nearby.getListView(), null, 1, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("ShowCustomLocation", details.getAction());
    }

    @Test
    public void deniedLocationAsksAndThenLoads() throws Exception {
        // No permission is granted in this test, so the tab shows its denied-location view.
        ActMain activity = launch(0);
        // Called with an always-true condition, as a pause before the visibility check.
        AppDriver.settle(() -> true);
        View denied = activity.findViewById(R.id.llDeniedLocationEmptyView);
        assertEquals(View.VISIBLE, denied.getVisibility());

        activity.findViewById(R.id.btnEnableLocationRequest).performClick();
        // The button must request the permission with the fragment's own request code, since that
        // code routes the result back.
        assertEquals(FragNearbyLocations.REQUEST_PERMISSION_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        AppDriver.grantLocation();
        // Empty arrays are passed; the grant was made through AppDriver on the line before. The
        // result goes through the activity, which then hides the denied view and starts the
        // position search.
        activity.onRequestPermissionsResult(FragNearbyLocations.REQUEST_PERMISSION_LOCATION, new String[0], new int[0]);
        assertEquals(View.GONE, denied.getVisibility());
        assertEquals(GMLocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNearbyListYoungerThanHalfAnHourShowsAtOnce() throws Exception {
        AppDriver.grantLocation();
        // The nearby list is stored just before launch, so its age is near zero, well inside the
        // half hour.
        PreferencesManager.getInstance().writeLastNearbyLocations(
                GMDataManager.getInstance().getLocationsByCoordinates(59.93, 30.33, 5, "en", true, 5000, true, null));
        ActMain activity = launch(0);
        FragNearbyLocations nearby = child(activity, FragNearbyLocations.class);
        AppDriver.settle(() -> nearby.getListAdapter() != null && nearby.getListAdapter().getCount() > 0);
        // no position was asked for again
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void favouritesShowEachPlaceAndFollowItsWeather() throws Exception {
        ActMain activity = launch(1);
        GMWeatherData kazan = addFavourite(activity, "Kazan");
        FragFavoritesLocations favourites = child(activity, FragFavoritesLocations.class);
        // Three rows: header, Kazan and footer.
        AppDriver.settle(() -> favourites.getListAdapter().getCount() == 3);
        // header, place, footer
        String row = rowTexts(favourites.getListView(), 1, R.id.text_location_name, R.id.text_temperature, R.id.text_second_line);
        // Name, temperature, then a local time in 12-hour form with an optional ", already …" or
        // ", still …" word appended.
        assertTrue(row, row.matches("Kazan\\|[-+]?\\d+\\|\\d{1,2}:\\d\\d [AP]M(, (already|still) \\w+)?\\|"));

        // a weather update of the place redraws its row
        GMWeatherData stored = PreferencesManager.getInstance().getLocationInfo(kazan.getLocationID());
        // Only the stored copy is renamed. The row can change only if the fragment reloads from
        // preferences on the full-update broadcast.
        stored.setLocationName("Kazan-on-Volga");
        PreferencesManager.getInstance().addLocationInfo(stored);
        mApp.sendBroadcast(new Intent(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL));
        AppDriver.settle(() -> rowTexts(favourites.getListView(), 1, R.id.text_location_name).startsWith("Kazan-on-Volga"));

        // a place without weather drawn into a recycled row shows no time of another place
        GMWeatherData bare = new GMWeatherData();
        // An entry with an id and load date but no forecast data. It becomes the second favourite,
        // so the list grows to header, Kazan, this entry and footer, which is 4.
        bare.setLocationID(1);
        bare.setLoadDate(new Date());
        PreferencesManager.getInstance().addFavoritesLocation(1);
        PreferencesManager.getInstance().addLocationInfo(bare);
        mApp.sendBroadcast(new Intent(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL));
        AppDriver.settle(() -> favourites.getListAdapter().getCount() == 4);
        // Kazan's row (position 1) is filled first and its view is then reused for position 2. An
        // empty second line proves the adapter clears the time when the entry has none.
        View recycled = favourites.getListAdapter().getView(1, null, favourites.getListView());
        recycled = favourites.getListAdapter().getView(2, recycled, favourites.getListView());
        assertEquals("", ((TextView) recycled.findViewById(R.id.text_second_line)).getText().toString());
        // Removing the extra entry and broadcasting again brings the count back to 3, so later
        // positions match the first part of the test.
        PreferencesManager.getInstance().deleteLocationFromFavorite(1);
        mApp.sendBroadcast(new Intent(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL));
        AppDriver.settle(() -> favourites.getListAdapter().getCount() == 3);

        // after a re-creation, as on rotation, the shown list still follows the updates
        ActivityController<ActMain> rotated = Robolectric.buildActivity(ActMain.class).setup();
        rotated.recreate();
        FragFavoritesLocations shown = child(rotated.get(), FragFavoritesLocations.class);
        stored.setLocationName("Kazan-on-Kama");
        PreferencesManager.getInstance().addLocationInfo(stored);
        mApp.sendBroadcast(new Intent(GMIntentService.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL));
        AppDriver.settle(() -> rowTexts(shown.getListView(), 1, R.id.text_location_name).startsWith("Kazan-on-Kama"));

        // a place opens in the favourites pager
        Thread.sleep(1100);
        // Position 1 is Kazan. The sleep above keeps this tap from being dropped as too close to
        // an earlier one.
        favourites.onListItemClick(favourites.getListView(), null, 1, 0);
        assertEquals("ShowFavoritesLocation", shadowOf(activity).getNextStartedActivity().getAction());

        // long press: rename, then delete
        View anchor = favourites.getListAdapter().getView(1, null, favourites.getListView());
        favourites.onItemLongClick(favourites.getListView(), anchor, 1, 0);
        AppDriver.choosePopupItem(R.id.itemRenameLocation);
        // Rename starts a screen that gets the place's id as the "locationID" extra. The default 0
        // would show the extra was missing.
        assertEquals(kazan.getLocationID(), shadowOf(activity).getNextStartedActivity().getIntExtra("locationID", 0));
        favourites.onItemLongClick(favourites.getListView(), anchor, 1, 0);
        AppDriver.choosePopupItem(R.id.itemDelete);
        assertTrue(PreferencesManager.getInstance().getFavoritesList().isEmpty());
        // Deleting the only favourite leaves no rows at all, so no header or footer either.
        assertEquals(0, favourites.getListAdapter().getCount());
    }

    @Test
    public void searchFindsAPlaceAndAddsItToFavourites() throws Exception {
        ActMain activity = launch(1);
        // The add button swaps flMainContent to FragFindLocations, which is read back from the
        // same container below.
        activity.findViewById(R.id.fabAdd).performClick();
        AppDriver.settle(() -> true);
        FragFindLocations search = (FragFindLocations) activity.getSupportFragmentManager().findFragmentById(R.id.flMainContent);
        TextView info = search.getView().findViewById(R.id.tvTextInfo);

        // A single letter gives the hint, an unknown name gives "Place not found", and "Mos" fills
        // the list with at least a header and one place.
        activity.onQueryTextChange("M");
        assertEquals("Type at least two letters", info.getText().toString());
        activity.onQueryTextChange("Zzz");
        AppDriver.settle(() -> "Place not found".contentEquals(info.getText()));
        activity.onQueryTextChange("Mos");
        AppDriver.settle(() -> search.getListAdapter() != null && search.getListAdapter().getCount() >= 2);

        // the list's first row is its header
        AppDriver.settle(() -> true);
        // Position 1 is the first found place. Choosing it stores it first in the found history
        // and as the only favourite, then returns to the locations list.
        search.onListItemClick(search.getListView(), null, 1, 0);
        GMWeatherData chosen = PreferencesManager.getInstance().getFoundList().get(0);
        assertEquals(Arrays.asList(chosen.getLocationID()), PreferencesManager.getInstance().getFavoritesList());
        AppDriver.settle(() -> PreferencesManager.getInstance().getLocationInfo(chosen.getLocationID()).getHourlyForecast() != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flMainContent) instanceof FragLocationsList);

        // the history's popup deletes all
        activity.findViewById(R.id.fabAdd).performClick();
        AppDriver.settle(() -> true);
        FragFindLocations again = (FragFindLocations) activity.getSupportFragmentManager().findFragmentById(R.id.flMainContent);
        // A new search screen now lists the one-entry history.
        assertEquals(1, again.getListAdapter().getCount());
        // a query cleared while its search runs leaves the history shown
        activity.onQueryTextChange("Mos");
        // The main looper clock moves 250 ms and a real second passes, placing the clear below
        // while the "Mos" search is under way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Thread.sleep(1000);
        activity.onQueryTextChange("");
        AppDriver.settle(() -> true);
        assertEquals(1, again.getListAdapter().getCount());
        // The list view itself serves as the popup anchor. Position 1 is the history entry.
        again.onItemLongClick(again.getListView(), again.getListView(), 1, 0);
        AppDriver.choosePopupItem(R.id.itemDeleteAllFoundLocation);
        assertTrue(PreferencesManager.getInstance().getFoundList().isEmpty());
    }

    @Test
    public void aFullFavouritesListShowsTheLimit() throws Exception {
        ActMain activity = launch(1);
        // Fills favourites with ids 1 up to the limit_locations resource, so the list is full
        // before another place is chosen.
        for (int id = 1; id <= mApp.getResources().getInteger(R.integer.limit_locations); id++) {
            PreferencesManager.getInstance().addFavoritesLocation(id);
        }
        GMWeatherData place = GMDataManager.getInstance().getLocationsByName("Sochi", 1, 5000, "en", true, null).get(0);
        // Choosing a place on a full list must show GMInfoDialog and leave the list unchanged.
        activity.onSelectedFindLocation(place);
        AppDriver.settle(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GMInfoDialog));
        assertTrue(!PreferencesManager.getInstance().getFavoritesList().contains(place.getLocationID()));
    }

    @Test
    public void renameStoresTheNewNameAndTheClearButtonEmptiesTheField() throws Exception {
        ActMain main = launch(1);
        GMWeatherData kazan = addFavourite(main, "Kazan");
        // The rename screen is opened directly, with the same "locationID" extra the favourites
        // popup sends.
        Intent intent = new Intent(mApp, ActRenameLocation.class).putExtra("locationID", kazan.getLocationID());
        ActivityController<ActRenameLocation> controller = Robolectric.buildActivity(ActRenameLocation.class, intent).setup();
        EditText field = controller.get().findViewById(R.id.etNewLocationName);
        field.setText("Home");
        // Apply stores the text as the custom name and leaves the place's own name in the stored
        // info.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.itemApplyRename));
        assertEquals("Home", PreferencesManager.getInstance().getLocationInfo(kazan.getLocationID()).getLocationCustomName());

        EditText other = Robolectric.buildActivity(ActRenameLocation.class, intent).setup().get().findViewById(R.id.etNewLocationName);
        other.setText("Work");
        // The field is laid out 300 px wide so the touch at x = 299, y = 10 lands at its right
        // edge. That is the spot the test name gives the clear button.
        other.layout(0, 0, 300, 50);
        // MotionEvent.obtain(downTime 0, eventTime 0, ACTION_UP, x, y, metaState 0). The field
        // handles a lone up event here.
        other.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 299, 10, 0));
        assertEquals("", other.getText().toString());
    }

    @Test
    public void sortingByDragStoresTheNewOrder() throws Exception {
        ActMain main = launch(1);
        int kazan = addFavourite(main, "Kazan").getLocationID();
        int sochi = addFavourite(main, "Sochi").getLocationID();
        FragFavoritesLocations favourites = child(main, FragFavoritesLocations.class);
        // Four rows: header, Kazan, Sochi and footer, in the order they were added.
        AppDriver.settle(() -> favourites.getListAdapter().getCount() == 4);
        // long press on a row, then Sort
        favourites.onItemLongClick(favourites.getListView(), favourites.getListAdapter().getView(1, null, favourites.getListView()), 1, 0);
        AppDriver.choosePopupItem(R.id.itemSort);
        // The sort screen must be started for a result so it can report back to the main screen.
        ShadowActivity.IntentForResult sort = shadowOf(main).getNextStartedActivityForResult();
        // started for a result: on a device, request code -1 gets none back
        assertTrue(sort.requestCode >= 0);
        ActivityController<ActSortLocation> controller = Robolectric.buildActivity(ActSortLocation.class, sort.intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.rvSortList);
        // Measure and layout create the view holders for positions 0 and 1; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Decoration index 1 is expected to be the ItemTouchHelper on this list.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(1);
        // mCallback is private in ItemTouchHelper. Reading it by reflection lets the test call
        // onMove directly instead of simulating a drag, moving Kazan (0) to Sochi's place (1).
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        // Back, not a menu item, is what saves the new order: Sochi, then Kazan.
        controller.get().onBackPressed();
        assertEquals(Arrays.asList(sochi, kazan), PreferencesManager.getInstance().getFavoritesList());
        // the sort screen's result reaches the main screen, which lists the new order
        shadowOf(main).receiveResult(sort.intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        AppDriver.settle(() -> rowTexts(favourites.getListView(), 1, R.id.text_location_name).equals("Sochi|"));
    }

    @Test
    public void deepLinksOpenTheScreenTheyName() throws Exception {
        // URL_SCHEME is not public, so it is read by reflection from an instance built with a null
        // argument.
        Field scheme = URLSchemeAPI.class.getDeclaredField("URL_SCHEME");
        scheme.setAccessible(true);
        // The prefix is the scheme followed by "://", so host names such as "nearby" follow
        // directly.
        String prefix = scheme.get(new URLSchemeAPI(null)) + "://";

        // Each link builds a new ActMain, and the screen it names is seen through the stored last
        // tab index: nearby writes 0, favorites 1.
        Robolectric.buildActivity(ActMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + "nearby"))).setup();
        assertEquals(0, PreferencesManager.getInstance().getLastMainTabIndex());
        Robolectric.buildActivity(ActMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + "favorites"))).setup();
        assertEquals(1, PreferencesManager.getInstance().getLastMainTabIndex());
        // links that name no screen start the app as it is
        Robolectric.buildActivity(ActMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + "/nearby"))).setup();
        Robolectric.buildActivity(ActMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse(prefix.replace("//", "") + "nearby"))).setup();
        assertEquals(1, PreferencesManager.getInstance().getLastMainTabIndex());

        ActMain activity = Robolectric.buildActivity(ActMain.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + "city?id=4364&mode=daily"))).setup().get();
        AppDriver.settle(() -> true);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(4364, ((GMWeatherData) details.getParcelableExtra(GMWeatherData.class.getCanonicalName())).getLocationID());
        // mode=daily is stored as details tab index 1.
        assertEquals(1, PreferencesManager.getInstance().getLastDetailsTabIndex());
    }
}

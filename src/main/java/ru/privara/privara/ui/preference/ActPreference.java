/*
 * Runs the settings screen: a main preference list fills the pref_content container, and each
 * sub-screen (units, weather-view order, watch settings, status-bar notification settings)
 * replaces it on the platform fragment back stack. Most sub-screens push an entry named with the
 * same string as their fragment tag, so the top entry's name finds its fragment. The Apply menu
 * item saves or applies the open sub-screen and then finishes the activity. Back applies the watch
 * and notification screens with argument false, and stays on them when they refuse. Location
 * search lives on the support fragment manager's separate back stack in the same container, and
 * its result goes to the sub-screen on top of the platform stack. Widget order and notification
 * state are snapshotted in onCreate and compared on exit to decide which analytics events to send.
 */
package ru.privara.privara.ui.preference;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.ui.FragFindLocations;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;

public class ActPreference extends AppCompatActivity implements FragMainPreference.OnMainPreferenceClick,
        FragSamsungGearWatchPreference.OnSamsungGearWatchPreferenceClickListener,
        SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener, FragFindLocations.OnFindLocationListener,
        FragStatusBarNotificationPreference.OnStatusBarNotificationPreferenceClickListener {
    private final String LOG_TAG = "Privara.ActPreference";
    /**
     * Each of these strings is used both as a fragment tag and as a back-stack entry name, so the
     * name of the top entry finds its fragment through findFragmentByTag.
     */
    private final String FRAGMENT_TAG_ORDER_VIEWS = "order_views";
    private final String FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS = "samsung_gear_watch_settings";
    private final String FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS = "statusbar_notification_settings";

    /**
     * Null until onCreateOptionsMenu has run; the navigation methods below toggle their visibility
     * to match the open screen.
     */
    private MenuItem miApplyAction, miSearch;
    /**
     * Set when the location search opens and cleared when onBackPressed closes it; while set, Back
     * and query-text changes are routed to the search instead of the platform stack.
     */
    private FragFindLocations mFragFindLocation = null;
    /**
     * Snapshots taken in onCreate; checkChangeSettings compares them with the stored values on
     * exit.
     */
    private boolean oldNotificationEnabled;
    private ArrayList<Integer> oldUsedWidgets;

    // Whether leaving the screen should be reported to analytics as an exit
    private boolean isSendGAActionExit = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the wrapped context, which is built
        // from the stored language code.
        super.attachBaseContext(CustomLocalContextWrapper.wrap(newBase,
                PreferencesManager.getInstance().getLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are requested before super.onCreate and setContentView,
        // because window features must be requested before content is added.
        if (this.getIntent().getBooleanExtra("full_screen", false)) {
            this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Copied into a new list so the snapshot does not depend on the returned object; a null
        // list becomes an empty snapshot.
        List<Integer> used = PreferencesManager.getInstance().getUsedDetailWidgets();
        if (used == null)
            oldUsedWidgets = new ArrayList<>();
        else
            oldUsedWidgets = new ArrayList<>(used);
        oldNotificationEnabled = PreferencesManager.getInstance().isEnableStatusBarNotification();
        
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_preference);
        Toolbar tbPreferenceAction = (Toolbar) this.findViewById(R.id.tbPreferenceAction);
        this.setSupportActionBar(tbPreferenceAction);
        
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Включить кнопку на ActionBar.
            actionBar.setDisplayShowHomeEnabled(true);
            // Включить Home Button.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A re-created screen keeps the restored sub-screen and its back stack.
        if (savedInstanceState == null) {
            FragmentManager fm = this.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            FragMainPreference fragMainPref = new FragMainPreference();
            ft.replace(R.id.pref_content, fragMainPref);
            ft.commit();
        }

        // Defaults the result to canceled; no method in this class sets any other result, the
        // Apply path included.
        this.setResult(RESULT_CANCELED);

        // Sent on every creation, including re-creation with saved state.
        GMGoogleAnalytics.getInstance().sendGAScreen(getResources().getString(R.string.Screen_Settings));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.menu_act_preference, menu);

        MenuItem item = menu.findItem(R.id.itemApply);
        // Both items start hidden, unless a restored sub-screen is open, which keeps Apply.
        // Opening a sub-screen shows Apply, and the location search shows the search item.
        miApplyAction = item.setVisible(getFragmentManager().getBackStackEntryCount() > 0);

        item = menu.findItem(R.id.action_search);
        miSearch = item.setVisible(false);
        
        CommonUtils.setupSearchItem(this, miSearch, this, this);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GMLog.send_i(LOG_TAG, "onOptionsItemSelected");
        int id = item.getItemId();

        switch (id) {
            // The Up arrow goes through onBackPressed exactly like the Back key, so it also
            // applies the watch and notification screens with argument false.
            case android.R.id.home: {
                this.onBackPressed();
                break;
            }
            // Apply picks its action from the name of the top platform back-stack entry. The order
            // screen saves its order, and the watch and notification screens apply with argument
            // true. An unnamed entry, such as the units screen, saves nothing here.
            case R.id.itemApply: {
                FragmentManager fm = this.getFragmentManager();
                int entryCount = fm.getBackStackEntryCount();
                boolean isCanceled = false;
                if(entryCount > 0) {
                    String name = fm.getBackStackEntryAt(entryCount-1).getName();
                    if(name != null) {
                        switch (name) {
                            case FRAGMENT_TAG_ORDER_VIEWS: {
                                FragSortDetailWidgetsPreference fragSortDetailWidgets =
                                        (FragSortDetailWidgetsPreference)
                                                fm.findFragmentByTag(FRAGMENT_TAG_ORDER_VIEWS);
                                fragSortDetailWidgets.saveOrder();
                                break;
                            }
                            case FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS: {
                                FragSamsungGearWatchPreference fragSamsungGearWatchPreference =
                                        (FragSamsungGearWatchPreference)
                                                fm.findFragmentByTag(FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS);
                                isCanceled = !fragSamsungGearWatchPreference.applyWatchSettings(true);
                                break;
                            }
                            case FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS: {
                                FragStatusBarNotificationPreference fragStatusbarNotificationPreference =
                                        (FragStatusBarNotificationPreference)
                                                fm.findFragmentByTag(FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS);
                                isCanceled = !fragStatusbarNotificationPreference.applyNotificationSettings(true);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                // A false result from the fragment keeps the activity open on that sub-screen,
                // with Apply still visible.
                if(isCanceled){
                    return true;
                }
                // finish only schedules closing, so checkChangeSettings still runs on this
                // instance right after it.
                this.finish();
                checkChangeSettings();
                break;
            }
        }
        // Every item, unknown ones included, is reported as handled.
        return true;
    }

    /**
     * Sends one analytics event for each setting that differs from its onCreate snapshot. Example:
     * snapshot [1, 2, 3] and current [2, 1, 3] differ in order, so List.equals is false and the
     * new order is sent as a string. A null current list also counts as changed, because
     * equals(null) is false.
     */
    private void checkChangeSettings() {
        if(!oldUsedWidgets.equals(PreferencesManager.getInstance().getUsedDetailWidgets())) {
            GMLog.send_i(LOG_TAG, "Отправка аналитики об изменени порядка виджетов.");
            GMGoogleAnalytics.getInstance().sendGAUserAction(getString(R.string.Category_Settings),
                                                             getString(R.string.Action_OrderWeatherViews),
                                                             PreferencesManager.listToString(PreferencesManager.getInstance().
                                                                                                     getUsedDetailWidgets()));
        }
        // The notification event carries the new state as Yes or No, and is sent only when the
        // state flipped.
        if(oldNotificationEnabled != PreferencesManager.getInstance().isEnableStatusBarNotification()) {
            GMLog.send_i(LOG_TAG, "Отправка аналитики включения/отключения уведомления в статус баре.");
            GMGoogleAnalytics.getInstance().sendGAUserAction(getString(R.string.Category_Settings),
                                                             getString(R.string.Action_EnableNotification),
                                                             PreferencesManager.getInstance().isEnableStatusBarNotification() ?
                                                                     getString(R.string.Label_Yes) :
                                                                     getString(R.string.Label_No));
        }
    }
    
    @Override
    public void onUnitsClick() {
        // Pushed with a null back-stack name and no tag, so Apply and Back find no name for this
        // screen and do no per-screen work for it.
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = new FragUnitsPreference();
        ft.replace(R.id.pref_content, frag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
        // Apply is shown for any open sub-screen; onBackPressed hides it again when the sub-screen
        // closes.
        miApplyAction.setVisible(true);
    }

    @Override
    public void onWeatherParametersClick() {
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = new FragSortDetailWidgetsPreference();
        ft.replace(R.id.pref_content, frag, FRAGMENT_TAG_ORDER_VIEWS);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(FRAGMENT_TAG_ORDER_VIEWS);
        ft.commit();
        miApplyAction.setVisible(true);
    }

    @Override
    public void onSamsungGearWatchSettingsClick() {
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = new FragSamsungGearWatchPreference();
        ft.replace(R.id.pref_content, (FragSamsungGearWatchPreference) frag, FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS);
        ft.commit();
        miApplyAction.setVisible(true);
    }

    @Override
    public void onStatusbarNotificationSettingsClick() {
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = new FragStatusBarNotificationPreference();
        ft.replace(R.id.pref_content, (FragStatusBarNotificationPreference) frag,
                FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS);
        ft.commit();
        miApplyAction.setVisible(true);
    }
    
    @Override
    public void onBackPressed() {
        GMLog.send_i(LOG_TAG, "onBackPressed");
        // The search screen sits on the support manager's back stack, so it is popped there. The
        // platform stack, with the sub-screen that opened the search, is left as it was.
        if(mFragFindLocation != null) {
            getSupportFragmentManager().popBackStackImmediate();
            mFragFindLocation = null;
            miApplyAction.setVisible(true);
            miSearch.setVisible(false);
            return;
        }

        // Hidden up front and shown again below only if the sub-screen refuses to close.
        miApplyAction.setVisible(false);

        FragmentManager fm = this.getFragmentManager();
        boolean isCanceled = false;
        FragSamsungGearWatchPreference fragSamsungGearWatchPreference;
        FragStatusBarNotificationPreference fragStatusbarNotificationPreference;
        int entryCount = fm.getBackStackEntryCount();
        // Only the watch and notification screens are asked to apply. The order and units screens
        // are popped without saving, so order changes are kept only through Apply.
        if(entryCount > 0) {
            String name = fm.getBackStackEntryAt(entryCount-1).getName();
            if(name != null) {
                switch (name) {
                    case FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS: {
                        fragSamsungGearWatchPreference =
                                (FragSamsungGearWatchPreference)
                                        fm.findFragmentByTag(FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS);
                        isCanceled = !fragSamsungGearWatchPreference.applyWatchSettings(false);
                        break;
                    }

                    case FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS: {
                        fragStatusbarNotificationPreference =
                                (FragStatusBarNotificationPreference)
                                        fm.findFragmentByTag(FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS);
                        isCanceled = !fragStatusbarNotificationPreference.applyNotificationSettings(false);
                        break;
                    }
                }
            }
        }

        if(!isCanceled) {
            // popBackStackImmediate returns false when the stack is empty, which happens only on
            // the main screen; that is the one case here that leaves the activity.
            boolean isCantBack = fm.popBackStackImmediate();
            if (!isCantBack) {
                // Cleared before super.onBackPressed so the pause that follows does not report a
                // Home exit.
                isSendGAActionExit = false;
                super.onBackPressed();
                checkChangeSettings();
            }
        } else {
            // The sub-screen stays open, and so does its Apply action.
            miApplyAction.setVisible(true);
        }
    }

    @Override
    protected void onPause() {
        // Runs on every pause while the flag is set, so any pause other than the Back exit is
        // reported with the Home label, including the pause after Apply's finish.
        if(isSendGAActionExit)
            GMGoogleAnalytics.getInstance().sendGAUserAction(this.getResources().getString(R.string.Category_UserAction),
                this.getResources().getString(R.string.Action_ExitMethod),
                this.getResources().getString(R.string.Label_Home));

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Asks the service to refresh its notification on every stop, whether or not a setting
        // changed.
        GMScreenStateService.refreshNotification(this);
        super.onStop();
    }
    
    @Override
    public void onSamsungFindLocationClick() {
        GMLog.send_i(LOG_TAG, "onSamsungFindLocationClick");
        // The search item is shown and expanded, and Apply is hidden while searching; the first
        // branch of onBackPressed restores both.
        miSearch.setVisible(true);
        miSearch.expandActionView();
        miApplyAction.setVisible(false);

        FragFindLocations fragFindLocation;
        // Uses the support fragment manager rather than the platform one, so this entry is on a
        // separate stack. The platform stack's top entry stays the watch screen, which
        // onSelectedFindLocation relies on.
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragFindLocation = FragFindLocations.newInstanceWithFavorites();
        // Stored so that Back and query-text changes reach this fragment.
        mFragFindLocation = fragFindLocation;
        fragmentTransaction.replace(R.id.pref_content, fragFindLocation);
        fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onSamsungSelectAutolocationInDialog(boolean isPositiveButton) {
        // The positive button takes the same path as tapping Apply, and the negative button takes
        // the Back path.
        if(isPositiveButton)
            onOptionsItemSelected(miApplyAction);
        else
            onBackPressed();
    }
    
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search closes the search screen through the first branch of
        // onBackPressed; returning true lets the collapse go ahead.
        onBackPressed();
        return true;
    }
    
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView; results come from the text-change
        // callback instead.
        return false;
    }
    
    @Override
    public boolean onQueryTextChange(String newText) {
        if(mFragFindLocation != null) {
            // Each text change starts a new search, and changes that arrive with no search screen
            // open are ignored.
            mFragFindLocation.find(newText);
        }
            
        return true;
    }
    
    @Override
    public void onSelectedFindLocation(GMWeatherData weatherData) {
        // Collapsing the search item leads, through onMenuItemActionCollapse, to onBackPressed
        // popping the search screen before the location is passed on.
        miSearch.collapseActionView();
        
        FragmentManager fm = this.getFragmentManager();
        // Needs a non-empty platform stack with a named top entry. That holds because search opens
        // only from the watch and notification screens, whose entries are named with their tags.
        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
        String name = entry.getName();
        switch (name) {
            case FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS: {
                FragSamsungGearWatchPreference fragSamsungGearWatchPreference;
                fragSamsungGearWatchPreference =
                        (FragSamsungGearWatchPreference)
                                fm.findFragmentByTag(FRAGMENT_TAG_SAMSUNG_GEAR_WATCH_SETTINGS);
                fragSamsungGearWatchPreference.setSelectedLocationInfo(weatherData);
                break;
            }

            case FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS: {
                FragStatusBarNotificationPreference fragStatusbarNotificationPreference =
                        (FragStatusBarNotificationPreference)
                                fm.findFragmentByTag(FRAGMENT_TAG_STATUSBAR_NOTIFICATION_SETTINGS);
                fragStatusbarNotificationPreference.setSelectedLocationInfo(weatherData);
                break;
            }
        }
    }

    @Override
    public void onStatusBarNotificationFindLocationClick() {
        GMLog.send_i(LOG_TAG, "onStatusBarNotificationFindLocationClick");
        // Same search flow as the watch screen. The result goes to the notification screen because
        // its entry is on top of the platform stack.
        miSearch.setVisible(true);
        miSearch.expandActionView();
        miApplyAction.setVisible(false);

        FragFindLocations fragFindLocation;
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragFindLocation = FragFindLocations.newInstanceWithFavorites();
        mFragFindLocation = fragFindLocation;
        fragmentTransaction.replace(R.id.pref_content, fragFindLocation);
        fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onStatusBarNotificationSelectAutolocationInDialog(boolean isPositiveButton) {
        // Same choice as the watch dialog: the positive button applies through the Apply path, and
        // the negative one backs out.
        if(isPositiveButton)
            onOptionsItemSelected(miApplyAction);
        else
            onBackPressed();
    }
}

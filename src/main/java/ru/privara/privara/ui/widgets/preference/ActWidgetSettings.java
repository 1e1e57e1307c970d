/*
 * Reads the widget id from the launching intent and shows FragMainWidgetSettings for it. On Apply
 * it asks that fragment to accept the settings, then registers the id, refreshes the widget
 * through GMWidgetService and returns RESULT_OK. Choosing a location swaps the Apply item for a
 * search field and stacks a FragFindLocations page over the settings. Typed text goes to that
 * page, and either a pick or Back pops the page and restores the menu. mFragFindLocation and the
 * two menu items together track which page is shown.
 */
package ru.privara.privara.ui.widgets.preference;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.FragFindLocations;

/**
 * The settings of one home-screen widget, opened when the widget is placed and from its settings
 * button.
 */
public class ActWidgetSettings extends AppCompatActivity implements FragMainWidgetSettings.OnMainWidgetSettingsClickListener,
        FragFindLocations.OnFindLocationListener, SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    private int mWidgetID;
    private FragMainWidgetSettings mFragSettings;
    private FragFindLocations mFragFindLocation;
    private MenuItem miApplyAction;
    private MenuItem miSearch;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language code from the preferences, so this screen's
        // resources follow the in-app language.
        super.attachBaseContext(CustomLocalContextWrapper.wrap(newBase, PreferencesManager.getInstance().getLanguageCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWidgetID = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Leaving without Apply cancels the placing of a new widget.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID));
        // Without an id there is nothing to configure, so the caller gets the cancel result set
        // just above.
        if (mWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.act_preference);
        setSupportActionBar((Toolbar) findViewById(R.id.tbPreferenceAction));
        // On recreation the fragment manager restores the fragment itself. Adding another would
        // stack two copies, so the restored one is looked up instead.
        if (savedInstanceState == null) {
            mFragSettings = FragMainWidgetSettings.getInstance(mWidgetID);
            getSupportFragmentManager().beginTransaction().replace(R.id.pref_content, mFragSettings).commit();
        } else {
            mFragSettings = (FragMainWidgetSettings) getSupportFragmentManager().findFragmentById(R.id.pref_content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_preference, menu);
        miApplyAction = menu.findItem(R.id.itemApply);
        // The search item stays hidden until a location search is opened.
        miSearch = menu.findItem(R.id.action_search).setVisible(false);
        CommonUtils.setupSearchItem(this, miSearch, this, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemApply) {
            // When the fragment's applyWidget returns false, nothing is registered and the screen
            // stays open.
            if (mFragSettings.applyWidget()) {
                applyWidget();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void applyWidget() {
        // Registers the id and asks for the widget to be drawn. It then replaces the cancel result
        // from onCreate with an OK result carrying the same id.
        PreferencesManager.getInstance().addWidgetID(mWidgetID);
        GMWidgetService.updateWidget(this, mWidgetID);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID));
        finish();
    }

    @Override
    public void onFindLocationClick() {
        miApplyAction.setVisible(false);
        miSearch.setVisible(true);
        miSearch.expandActionView();
        mFragFindLocation = FragFindLocations.newInstanceWithFavorites();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.pref_content, mFragFindLocation)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSelectInDialogUseAutolocation() {
        if (mFragSettings.applyWidget()) {
            applyWidget();
        }
    }

    @Override
    public void onSelectedFindLocation(GMWeatherData weatherData) {
        // When this activity is the item's expand listener, collapsing the search field calls
        // onMenuItemActionCollapse and so onBackPressed. That closes the search page before the
        // choice reaches the settings fragment.
        miSearch.collapseActionView();
        mFragSettings.setSelectedLocation(weatherData);
    }

    @Override
    public void onBackPressed() {
        // While the search page is open, Back only closes it and restores the menu. Otherwise Back
        // goes to the default handling, which leaves with the result last set.
        if (mFragFindLocation != null) {
            getSupportFragmentManager().popBackStackImmediate();
            mFragFindLocation = null;
            miSearch.setVisible(false);
            miApplyAction.setVisible(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit action; results already follow
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mFragFindLocation != null) {
            // Every edit searches again; text that arrives after the page was closed is ignored.
            mFragFindLocation.find(newText);
        }
        return true;
    }
}

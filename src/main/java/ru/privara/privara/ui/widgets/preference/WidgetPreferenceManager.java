/*
 * Each widget id gets its own private SharedPreferences file, named by the prefix plus the id.
 * Widget 42 uses "widget_settings_42", so widgets never share values. Each getter returns a fixed
 * default for a key that was never written. Each setter writes one key with apply(), which updates
 * memory at once and saves to disk in the background, so a get right after a set already sees the
 * new value.
 */
package ru.privara.privara.ui.widgets.preference;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import ru.privara.privara.R;

/**
 * Settings of one home-screen widget, kept in SharedPreferences under the widget id.
 */
public class WidgetPreferenceManager {

    /**
     * Changing the prefix or any key below leaves the settings already stored under the old names
     * unreachable.
     */
    private static final String PREF_NAME = "widget_settings_";

    private static final String KEY_LOCATION_ID = "location_id";
    private static final String KEY_VIEW_TYPE = "view_type";
    private static final String KEY_TEXT_COLOR = "text_color";
    private static final String KEY_BACKGROUND_COLOR = "background_color";
    private static final String KEY_SHOW_CLOCK = "show_clock";
    private static final String KEY_CLOCK_APPLICATION = "clock_application";
    private static final String KEY_SHOW_CURRENT_WEATHER = "show_current_weather";
    private static final String KEY_WITH_TIME = "with_time";
    private static final String KEY_UPDATE_TIME = "update_time";

    private final Context mContext;
    private final SharedPreferences mPreference;

    public WidgetPreferenceManager(Context context, int widgetID) {
        mContext = context;
        // An id with nothing stored yet gives an empty set, which every getter reads as its
        // default.
        mPreference = context.getSharedPreferences(PREF_NAME + widgetID, Context.MODE_PRIVATE);
    }

    /** -1 is the current location. */
    public int getWidgetLocationID() {
        return mPreference.getInt(KEY_LOCATION_ID, -1);
    }

    public void setWidgetLocationID(int locationID) {
        mPreference.edit().putInt(KEY_LOCATION_ID, locationID).apply();
    }

    public int getWidgetViewType() {
        return mPreference.getInt(KEY_VIEW_TYPE, 0);
    }

    public void setWidgetViewType(int viewType) {
        mPreference.edit().putInt(KEY_VIEW_TYPE, viewType).apply();
    }

    public int getTextColor() {
        // While no colour is stored, the default is looked up from resources on each call, through
        // the context given to the constructor.
        return mPreference.getInt(KEY_TEXT_COLOR, ContextCompat.getColor(mContext, R.color.dark_text));
    }

    public void setTextColor(int color) {
        mPreference.edit().putInt(KEY_TEXT_COLOR, color).apply();
    }

    public int getBackgroundColor() {
        return mPreference.getInt(KEY_BACKGROUND_COLOR, ContextCompat.getColor(mContext, R.color.background_dark));
    }

    public void setBackgrounColor(int color) {
        mPreference.edit().putInt(KEY_BACKGROUND_COLOR, color).apply();
    }

    public boolean isShowClock() {
        return mPreference.getBoolean(KEY_SHOW_CLOCK, false);
    }

    public void setIsShowClock(boolean show) {
        mPreference.edit().putBoolean(KEY_SHOW_CLOCK, show).apply();
    }

    /** "" when no clock application is chosen. */
    public String getClockApplication() {
        return mPreference.getString(KEY_CLOCK_APPLICATION, "");
    }

    public void setClockApplication(String packageName) {
        mPreference.edit().putString(KEY_CLOCK_APPLICATION, packageName).apply();
    }

    public boolean isShowCurrentWeather() {
        return mPreference.getBoolean(KEY_SHOW_CURRENT_WEATHER, false);
    }

    public void setIsShowCurrentWeather(boolean show) {
        mPreference.edit().putBoolean(KEY_SHOW_CURRENT_WEATHER, show).apply();
    }

    public boolean getWithTime() {
        return mPreference.getBoolean(KEY_WITH_TIME, false);
    }

    public void setWithTime(boolean withTime) {
        mPreference.edit().putBoolean(KEY_WITH_TIME, withTime).apply();
    }

    /** Milliseconds since the epoch; 0 when the widget was never updated. */
    public long getWidgetUpdateTime() {
        return mPreference.getLong(KEY_UPDATE_TIME, 0);
    }

    /**
     * Use the same clock that getWidgetUpdateTime documents, milliseconds since the epoch, for
     * example System.currentTimeMillis().
     */
    public void setUpdateWidgetTime(long time) {
        mPreference.edit().putLong(KEY_UPDATE_TIME, time).apply();
    }

    public void clearSettings() {
        // Removes every key, so later getters return their defaults again; the file itself is not
        // deleted.
        mPreference.edit().clear().apply();
    }
}

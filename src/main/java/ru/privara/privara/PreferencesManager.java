/*
 * Keeps the app's settings and cached weather state in the default SharedPreferences, behind one
 * shared instance that initialize creates and getInstance returns. Unit and display settings are
 * read once at construction into fields. On a run with no stored language, locale-based defaults
 * are chosen and written back. Favorites, widget IDs, found locations, the current point and the
 * base weather map are loaded into memory caches on first use, and each is rewritten as a whole
 * string after a change. Entries leave the base weather map only through paths that first ask
 * isUseLocationForWeatherUpdate whether any screen, widget, watch, notification or favorite still
 * refers to the location.
 */
package ru.privara.privara;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.privara.ui.widgets.preference.WidgetPreferenceManager;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;

public class PreferencesManager {

	private final static Object mLock = new Object();
	/**
	 * Set only by initialize, so getInstance returns null until initialize has run with a Context.
	 */
	private static PreferencesManager sPreferencesManager;

	/**
	 * Unit codes are stored as decimal strings under resource-defined keys and parsed back with
	 * Integer.parseInt; in each group the DEFAULT constant equals the first code.
	 */
	public static final int DISTANCE_UNITS_DEFAULT = 0;
	public static final int DISTANCE_UNITS_KM = 0;
	public static final int DISTANCE_UNITS_MILE = 1;

	public static final int TEMPERATURE_UNITS_DEFAULT = 0;
	public static final int TEMPERATURE_UNITS_C = 0;
	public static final int TEMPERATURE_UNITS_F = 1;

	public static final int SPEED_UNITS_DEFAULT = 0;
	public static final int SPEED_UNITS_MS = 0;
	public static final int SPEED_UNITS_KMH = 1;
	public static final int SPEED_UNITS_MPH = 2;
	public static final int SPEED_UNITS_KN = 3;

	public static final int PRESSURE_UNIT_DEFAULT = 0;
	public static final int PRESSURE_UNIT_MMHG = 0;
	public static final int PRESSURE_UNIT_HPA = 1;
	public static final int PRESSURE_UNIT_MBAR = 2;
	public static final int PRESSURE_UNIT_INHG = 3;

	public static final int PRECIPITATION_DEFAULT = 0;
	public static final int PRECIPITATION_MM = 0;
	public static final int PRECIPITATION_INCH = 1;

	/**
	 * These fields are assigned only while the constructor runs, so they reflect stored
	 * preferences as of the last initialize call, not later edits made elsewhere.
	 */
	private int mSpeedUnit = 0;
	private int mTemperatureUnit = 0;
	private int mDistanceUnit = 0;
	private int mPressureUnit = 0;
	private int mPrecipitationUnit = 0;

	private boolean mShowOnlyStrongSpeed = false;
	private boolean is24HourFormat = false;
	private boolean isEnableGPS = true;
	private boolean isEnableCurrentLocation = true;
	private int mUpdatePeriod = 0;


	/**
	 * Mirrors the value stored under KEY_NTP_OFFSET; it is loaded at construction and updated
	 * together with the stored value in writeNTPOffset.
	 */
	private long mNTPOffset;

	/**
	 * Each cache below stays null until its first lazy read, which is why every public accessor
	 * checks for null and loads before use.
	 */
	private GMWeatherData mLastCurrentPoint;
	private CopyOnWriteArrayList<Integer> mFavoritesList;
	private CopyOnWriteArrayList<GMWeatherData> mFoundList;

	private ConcurrentMap<Integer, GMWeatherData> mBaseWeatherData;
	private CopyOnWriteArrayList<Integer> mWidgetIDs;
	
	/**
	 * These flags and receiveMessage live only in memory and are never written to preferences, so
	 * they reset to their initial values when the process restarts.
	 */
	private boolean isHasNewVersion = false;
	private boolean isVersionChecked = false;
	public void setHasNewVerion(boolean isNew) {isHasNewVersion = isNew; }
	public boolean isHasNewVersion() { return isHasNewVersion; }
	public void setVersionCheked(boolean isChecked) { isVersionChecked = isChecked; }
	public boolean isVersionChecked() { return isVersionChecked; }
	
	private String receiveMessage = "";
	public void setReceiveMessage(String message) { receiveMessage = message; }
	public String getReceiveMessage() { return receiveMessage; }

	/**
	 * The key text is what is saved on disk, so changing any of these strings makes values already
	 * saved under the old key unreadable.
	 */
	private final static String KEY_IS_FIRST_START = "ru.privara.privara.first_start";

	private final static String KEY_FAVORITES_LOCATIONS = "ru.privara.privara.favorites_locations";
	private final static String KEY_BASE_WEATHER_DATA = "ru.privara.privara.base_weather_data";
	private final static String KEY_NTP_OFFSET = "ru.privara.privara.ntp_offset";
	private final static String KEY_LAST_LOAD_NEARBY_LOCATION = "ru.privara.privara.last_load_nearby_location";
	private final static String KEY_CURRENT_LOCATION = "ru.privara.privara.current_location";
	private final static String KEY_LAST_CURRENT_POINT = "ru.privara.privara.last_current_point";
	private final static String KEY_LAST_FOUND_LOCATIONS = "ru.privara.privara.last_found_locations";
	private final static String KEY_LAST_NEARBY_LOCATIONS = "ru.privara.privara.last_nearby_locations";
	private final static String KEY_SORTED_DETAIL_WIDGETS = "ru.privara.privara.sorted_detail_widgets";
	private final static String KEY_USED_DETAIL_WIDGETS = "ru.privara.privara.used_detail_widgets";
	private final static String KEY_WATCH_SAMSUNG_GEAR_LOCATION_ID = "ru.privara.privara.watch_samsung_gear_location_id";

	private final static String KEY_WIDGET_IDS = "ru.privara.privara.widget_ids";
	private final static String KEY_LAST_SCREEN = "ru.privara.privara.last_screen";
	private final static String KEY_LAST_MAIN_TAB = "ru.privara.privara.last_main_tab";
	private final static String KEY_LAST_DETAILS_TAB = "ru.privara.privara.last_details_tab";
	private final static String KEY_LAST_SHOW_LOCATION = "ru.privara.privara.last_show_favorite_lcation";
	private final static String KEY_LAST_MAIN_SCROLL = "ru.privara.privara.last_main_scroll";
	private final static String KEY_LAST_CHILD_SCROLL = "ru.privara.privara.last_child_scroll";
	private final static String KEY_LAST_REQUEST_UPDATE_DATE = "ru.privara.privara.last_request_update_date";
	private final static String KEY_PREV_LAUNCH_APP_VERSION = "ru.privara.privara.prev_launch_app_version";

	private final static String KEY_STATUSBAR_NOTIFICATION_ENABLED = "ru.privara.privara.sb_notification_enabled";
	private final static String KEY_STATUSBAR_NOTIFICATION_LOCATION_ID = "ru.privara.privara.sb_notification_location_id";
	private final static String KEY_STATUSBAR_NOTIFICATION_BACKGROUND_COLOR = "ru.privara.privara.sb_notification_background_color";
	private final static String KEY_STATUSBAR_NOTIFICATION_TEXT_COLOR = "ru.privara.privara.sb_notification_text_color";

	private final static String LOG_TAG = "Privara.PreferencesManager";

	private final SharedPreferences mPreference;
	private final Resources mResources;
	private final Context mContext;

	private String mLanguageCode;

	/**
	 * The Context is kept for building WidgetPreferenceManager objects and reading colour
	 * resources. Settings are read before the constructor returns.
	 */
	private PreferencesManager(Context context) {
		mPreference = PreferenceManager.getDefaultSharedPreferences(context);
		mResources = context.getResources();

		mContext = context;

		readApplicationSettings(mResources);
	}

	private void readApplicationSettings(Resources res) {
		if (mPreference != null) {
			String key = res.getString(R.string.pref_key_distance);
			// A stored value that is not a decimal integer makes Integer.parseInt throw
			// NumberFormatException, and that exception passes out of the constructor.
			mDistanceUnit = Integer.parseInt(mPreference.getString(key, String.valueOf(DISTANCE_UNITS_DEFAULT)));

			key = res.getString(R.string.pref_key_temperature);
			mTemperatureUnit = Integer.parseInt(mPreference.getString(key, String.valueOf(TEMPERATURE_UNITS_DEFAULT)));

			key = res.getString(R.string.pref_key_wind_speed);
			mSpeedUnit = Integer.parseInt(mPreference.getString(key, String.valueOf(SPEED_UNITS_DEFAULT)));

			key = res.getString(R.string.pref_key_pressure);
			mPressureUnit = Integer.parseInt(mPreference.getString(key, String.valueOf(PRESSURE_UNIT_DEFAULT)));

			key = res.getString(R.string.pref_key_only_strong_wind);
			mShowOnlyStrongSpeed = mPreference.getBoolean(key, false);

			key = res.getString(R.string.pref_key_hourformat);
			// Unlike the other booleans, the hour format defaults to 24-hour when no value has
			// been stored yet.
			is24HourFormat = mPreference.getBoolean(key, true);
			
			key = KEY_NTP_OFFSET;
			mNTPOffset = mPreference.getLong(key, 0);
			
			key = res.getString(R.string.pref_key_enable_gps);
			isEnableGPS = mPreference.getBoolean(key, true);

			key = res.getString(R.string.pref_key_precipitation);
			mPrecipitationUnit = Integer.parseInt(mPreference.getString(key, String.valueOf(PRECIPITATION_DEFAULT)));
			
			key = res.getString(R.string.pref_key_enable_current_location);
			isEnableCurrentLocation = mPreference.getBoolean(key, true);

			key = res.getString(R.string.pref_key_update_period);
			mUpdatePeriod = Integer.parseInt(mPreference.getString(key, "0"));

			// This must come last, because on a first run loadLanguage overwrites every field read
			// above with locale-based defaults.
			loadLanguage(res);
		}
	}

	public String getPrevLaunchAppVersion() {
		return mPreference.getString(KEY_PREV_LAUNCH_APP_VERSION, "");
	}

	public void writePrevLaunchAppVersion(String version) {
		mPreference.edit().putString(KEY_PREV_LAUNCH_APP_VERSION, version).apply();
	}

	/**
	 * Returns true only on the first call ever made, and stores false at the same moment, so any
	 * later call, even in a new process, returns false.
	 */
	public boolean isFirstStart() {
		boolean result = mPreference.getBoolean(KEY_IS_FIRST_START, true);
		if (result) {
			mPreference.edit().putBoolean(KEY_IS_FIRST_START, false).apply();
		}
		return result;
	}

	/**
	 * Does nothing when a language has already been stored. Otherwise it picks a unit set from the
	 * system locale and saves every setting, so the next run takes the stored-language path.
	 */
	private void loadLanguage(Resources res) {
		String key = mResources.getString(R.string.pref_key_language);
		mLanguageCode = mPreference.getString(key, null);
		if (mLanguageCode == null) {
			Locale locale = CustomLocalContextWrapper.getLocal(res.getConfiguration());
			String lang = locale.getLanguage();
			// Example: locale "uk" gives km, Celsius, m/s, mmHg, mm and a 24-hour clock; locale
			// "de" falls to the else branch and gives "en", miles, Fahrenheit, mph, mbar, inches
			// and a 12-hour clock.
			if (lang.equals("ru") || lang.equals("uk") || lang.equals("pl")) {
				mLanguageCode = lang;
				mDistanceUnit = DISTANCE_UNITS_KM;
				mTemperatureUnit = TEMPERATURE_UNITS_C;
				mSpeedUnit = SPEED_UNITS_MS;
				mPressureUnit = PRESSURE_UNIT_MMHG;
				mShowOnlyStrongSpeed = true;
				is24HourFormat = true;
				mPrecipitationUnit = PRECIPITATION_MM;
			} else {
				mLanguageCode = "en";
				mDistanceUnit = DISTANCE_UNITS_MILE;
				mTemperatureUnit = TEMPERATURE_UNITS_F;
				mSpeedUnit = SPEED_UNITS_MPH;
				mPressureUnit = PRESSURE_UNIT_MBAR;
				mShowOnlyStrongSpeed = true;
				is24HourFormat = false;
				mPrecipitationUnit = PRECIPITATION_INCH;
			}
			isEnableGPS = true;
			isEnableCurrentLocation = true;
			mUpdatePeriod = 0;

			// Each setting is saved with its own edit and apply. The language key is written
			// first, and it is what makes later runs skip this block.
			mPreference.edit().putString(mResources.getString(R.string.pref_key_language), mLanguageCode).apply();
			mPreference.edit().putString(mResources.getString(R.string.pref_key_distance), String.valueOf(mDistanceUnit)).apply();
			mPreference.edit().putString(mResources.getString(R.string.pref_key_temperature), String.valueOf(mTemperatureUnit)).apply();
			mPreference.edit().putString(mResources.getString(R.string.pref_key_wind_speed), String.valueOf(mSpeedUnit)).apply();
			mPreference.edit().putString(mResources.getString(R.string.pref_key_pressure), String.valueOf(mPressureUnit)).apply();
			mPreference.edit().putBoolean(mResources.getString(R.string.pref_key_only_strong_wind), mShowOnlyStrongSpeed).apply();
			mPreference.edit().putBoolean(mResources.getString(R.string.pref_key_hourformat), is24HourFormat).apply();
			mPreference.edit().putBoolean(mResources.getString(R.string.pref_key_enable_gps), isEnableGPS).apply();
			mPreference.edit().putString(mResources.getString(R.string.pref_key_precipitation), String.valueOf(mPrecipitationUnit)).apply();
			mPreference.edit().putBoolean(mResources.getString(R.string.pref_key_enable_current_location), isEnableCurrentLocation).apply();
			mPreference.edit().putString(mResources.getString(R.string.pref_key_update_period), String.valueOf(mUpdatePeriod)).apply();
		}
	}

	/**
	 * Replaces any earlier instance, and with it every cache, which then reloads lazily from
	 * preferences.
	 */
	public static void initialize(Context context) {
		sPreferencesManager = new PreferencesManager(context);
	}

	/**
	 * Drops base weather entries for locations that nothing refers to any more, and rewrites the
	 * stored map only if at least one entry was removed.
	 */
	public void checkCorrectWeatherBase() {
		boolean needSave = false;
		// Iterates over a snapshot of the keys; this call also loads mBaseWeatherData if it has
		// not been read yet.
		ArrayList<Integer> allBaseID = new ArrayList<>(getIDLocationsBase());
		for (Integer key : allBaseID) {
			if (!isUseLocationForWeatherUpdate(key)) {
				mBaseWeatherData.remove(key);
				needSave = true;
			}
		}

		if (needSave) {
			writeBaseWeatherData();
		}
	}

	/**
	 * Precondition: initialize must already have been called, or this returns null.
	 */
	public static PreferencesManager getInstance() {
		return sPreferencesManager;
	}

	public int getWindSpeedUnit() {
		return mSpeedUnit;
	}

	public int getTemperatureUnit() {
		return mTemperatureUnit;
	}

	public int getDistanceUnit() {
		return mDistanceUnit;
	}

	public int getPressureUnit() {
		return mPressureUnit;
	}

	public int getPrecipitationUnit() {
		return mPrecipitationUnit;
	}

	public boolean isShowOnlyStrongSpeed() {
		return mShowOnlyStrongSpeed;
	}

	public boolean is24HourFormat() {
		return is24HourFormat;
	}

	public String getLanguageCode() {
		return mLanguageCode;
	}

	/**
	 * The stored form is comma-terminated, e.g. "12,34,". StringTokenizer skips empty tokens, so
	 * the trailing comma adds nothing and an empty string gives an empty list.
	 */
	private void readFavoritesLocations() {
		GMLog.send_i(LOG_TAG, "readFavoritesLocations");
		String favoritesString = mPreference.getString(KEY_FAVORITES_LOCATIONS, "");

		StringTokenizer tokens = new StringTokenizer(favoritesString, ",");
		mFavoritesList = new CopyOnWriteArrayList<>();

		while (tokens.countTokens() > 0) {
			mFavoritesList.add(Integer.parseInt(tokens.nextToken()));
		}
	}

	/**
	 * Example: favorites [12, 34] are written as "12,34,", which readFavoritesLocations parses
	 * back to the same order.
	 */
	private void writeFavoritesLocation() {
		StringBuilder reFavoritesString = new StringBuilder();
		for (int i = 0; i < mFavoritesList.size(); i++) {
			reFavoritesString.append(mFavoritesList.get(i)).append(",");
		}
		mPreference.edit().putString(KEY_FAVORITES_LOCATIONS, reFavoritesString.toString()).apply();
	}

	/**
	 * Returns false without writing when the ID is already a favorite, so this path never creates
	 * duplicates.
	 */
	public boolean addFavoritesLocation(int locationID) {
		if (mFavoritesList == null) {
			readFavoritesLocations();
		}

		if (!mFavoritesList.contains(locationID)) {
			mFavoritesList.add(locationID);
			writeFavoritesLocation();
			return true;
		}
		return false;
	}

	public ArrayList<Integer> getFavoritesList() {
		if (mFavoritesList == null) {
			readFavoritesLocations();
		}

		// Returns a new list each time, so callers can change it without touching the cache.
		return new ArrayList<>(mFavoritesList);
	}

	public void deleteLocationFromFavorite(int locationID, boolean saveBaseData) {
		if (mFavoritesList == null) {
			readFavoritesLocations();
		}

		// The cast makes remove act on the value; remove(int) would instead drop the element at
		// that index.
		mFavoritesList.remove((Integer) locationID);
		writeFavoritesLocation();

		// The favorite has already been removed from the list at this point, so the check only
		// finds other references that keep the base entry.
		if (saveBaseData && !isUseLocationForWeatherUpdate(locationID)) {
			deleteLocationFromBase(locationID);
		}
	}

	public void deleteLocationFromFavorite(int locationID) {
		deleteLocationFromFavorite(locationID, true);
	}

	public void clearFavoritesLocation() {
		if (mFavoritesList == null) {
			readFavoritesLocations();
		}

		mFavoritesList.clear();
		writeFavoritesLocation();
	}

	/**
	 * Appends the whole given list as is, unlike addFavoritesLocation, which checks each ID before
	 * adding it.
	 */
	public void addFavoritesLocations(ArrayList<Integer> foundList) {
		if (mFavoritesList == null) {
			readFavoritesLocations();
		}
		mFavoritesList.addAll(foundList);
		writeFavoritesLocation();
	}

	/**
	 * The map is read once, by one thread at a time, and published after parsing. An empty or
	 * malformed stored string leaves it empty, or holding the entries decoded before the failure.
	 * A caller that finds the map unset waits on this lock until another reader has published it.
	 */
	private synchronized void readBaseWeatherData() {
		if (mBaseWeatherData != null) return;
		ConcurrentHashMap<Integer, GMWeatherData> baseWeatherData = new ConcurrentHashMap<>();
		String baseWeather = mPreference.getString(KEY_BASE_WEATHER_DATA, "");
		try {
			JSONArray baseWeatherArray = new JSONArray(baseWeather);
			for (int i = 0; i < baseWeatherArray.length(); i++) {
				GMWeatherData data = new GMWeatherData();
				data.decode(baseWeatherArray.getJSONObject(i));
				baseWeatherData.put(data.getLocationID(), data);
			}
		} catch (Exception e) {
			GMLog.send_e(LOG_TAG, "Ошибка чтения BaseWeatherData.");
		}
		mBaseWeatherData = baseWeatherData;
	}

	/**
	 * Encodes every cached entry into one JSON array and saves it. If any encode throws, it
	 * returns without saving, and the previously stored string stays. Precondition:
	 * mBaseWeatherData has been loaded, as every caller in this class ensures.
	 */
	@SuppressWarnings("NullableProblems")
	public void writeBaseWeatherData() {
		JSONArray baseWeatherArray = new JSONArray();
		for (GMWeatherData weatherData : mBaseWeatherData.values()) {
			if (weatherData != null) {
				try {
					JSONObject locationData = weatherData.encode();
					baseWeatherArray.put(locationData);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
		mPreference.edit().putString(KEY_BASE_WEATHER_DATA, baseWeatherArray.toString()).apply();
	}

	/**
	 * The returned list is new, but it holds the same GMWeatherData objects as the cache, so
	 * changing an element changes the cached entry.
	 */
	public synchronized  ArrayList<GMWeatherData> getWeatherLocationsBase() {
		if (mBaseWeatherData == null)
			readBaseWeatherData();
		return new ArrayList<>(mBaseWeatherData.values());
	}

	public synchronized ArrayList<Integer> getIDLocationsBase() {
		if (mBaseWeatherData == null)
			readBaseWeatherData();
		return new ArrayList<>(mBaseWeatherData.keySet());
	}

	public void deleteLocationFromBase(int locationID) {
		if (mBaseWeatherData == null)
			readBaseWeatherData();

		mBaseWeatherData.remove(locationID);
		writeBaseWeatherData();
	}

	/**
	 * Unknown IDs are ignored without writing. The custom name survives later addLocationInfo
	 * calls because that method does not copy it.
	 */
	public void renameLocation(int locationID, String newName) {
		if (mBaseWeatherData == null)
			readBaseWeatherData();

		GMWeatherData weatherData = mBaseWeatherData.get(locationID);
		if (weatherData == null) {
			return;
		}
		weatherData.setLocationCustomName(newName);
		writeBaseWeatherData();
	}

	/**
	 * The cache is replaced before parsing. An empty stored string makes the JSONArray constructor
	 * throw, which is caught and logged, leaving an empty list; a bad element keeps only the
	 * entries decoded before it.
	 */
	private void readFoundList() {
		mFoundList = new CopyOnWriteArrayList<>();
		try {
			JSONArray data = new JSONArray(mPreference.getString(KEY_LAST_FOUND_LOCATIONS, ""));
			for (int i = 0; i < data.length(); i++) {
				GMWeatherData weatherData = new GMWeatherData();
				weatherData.decode(data.getJSONObject(i));
				mFoundList.add(weatherData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			GMLog.send_e(LOG_TAG, "Ошибка чтения списка найденных.");
		}
	}

	public ArrayList<GMWeatherData> getFoundList() {
		if (mFoundList == null) {
			readFoundList();
		}

		ArrayList<GMWeatherData> results = new ArrayList<>();
		// Copies into a fresh ArrayList so callers cannot change the cached list.
		results.addAll(mFoundList);
		return results;
	}

	/**
	 * A null argument stores "[]". Encode failure returns before anything is saved or reloaded.
	 */
	public void saveFoundList(ArrayList<GMWeatherData> foundList) {
		JSONArray data = new JSONArray();
		if (foundList != null) {
			for (GMWeatherData weatherData : foundList) {
				try {
					data.put(weatherData.encode());
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		mPreference.edit().putString(KEY_LAST_FOUND_LOCATIONS, data.toString()).apply();
		// The cache is rebuilt from the string just saved; apply updates the in-memory preferences
		// at once, so this read sees the new value.
		readFoundList();
	}

	public void writeLastNearbyLocations(ArrayList<GMWeatherData> nearbyList) {
		JSONArray data = new JSONArray();
		if (nearbyList != null) {
			for (GMWeatherData weatherData : nearbyList) {
				try {
					data.put(weatherData.encode());
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		mPreference.edit().putString(KEY_LAST_NEARBY_LOCATIONS, data.toString()).apply();
		// Each successful save also stamps the current time as the last nearby load, which
		// getLastLoadNearbyDate reads back.
		writeLastLoadNearbyDate(Calendar.getInstance());
	}

	/**
	 * Parses the stored string on every call; nothing is cached.
	 */
	public ArrayList<GMWeatherData> getLastNearbyLocations() {
		ArrayList<GMWeatherData> result = new ArrayList<>();
		try {
			JSONArray data = new JSONArray(mPreference.getString(KEY_LAST_NEARBY_LOCATIONS, ""));
			for (int i = 0; i < data.length(); i++) {
				GMWeatherData weatherData = new GMWeatherData();
				weatherData.decode(data.getJSONObject(i));
				result.add(weatherData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any parse failure the method returns null, including before anything has been
			// stored (an empty string is not a valid JSON array), so callers must handle null as
			// well as an empty list.
			result = null;
			GMLog.send_e(LOG_TAG, "Ошибка чтения LastNearbyLocations.");
		}

		return result;
	}

	public GMWeatherData getLocationInfo(int locationID) {
		// -1 is the ID used for the current-location point, which lives apart from the base map.
		if (locationID == -1) { // try get current point
			return getLastCurrentPoint();
		} else {
			if (mBaseWeatherData == null)
				readBaseWeatherData();
			return GMWeatherData.copy(mBaseWeatherData.get(locationID));
		}
	}

	/**
	 * An existing entry is updated field by field and keeps the fields not listed here, such as a
	 * custom name; a new entry is stored as the result of GMWeatherData.copy, and nothing is added
	 * if that result is null.
	 */
	public void addLocationInfo(GMWeatherData weatherData) {
		if (mBaseWeatherData == null)
			readBaseWeatherData();

		if (mBaseWeatherData.containsKey(weatherData.getLocationID())) {
			GMWeatherData lastWeatherData = mBaseWeatherData.get(weatherData.getLocationID());
			lastWeatherData.setFact(weatherData.getFact());
			lastWeatherData.setLoadDate(weatherData.getLoadDate());
			lastWeatherData.setDailyForecast(weatherData.getDailyForecast());
			lastWeatherData.setHourlyForecast(weatherData.getHourlyForecast());
			lastWeatherData.setTimeOffset(weatherData.getTimeOffset());
			lastWeatherData.setLocationName(weatherData.getLocationName());
			lastWeatherData.setLocationName_R(weatherData.getLocationName_R());
		} else {
			GMWeatherData weatherData1 = GMWeatherData.copy(weatherData);
			if (weatherData1 != null) {
				mBaseWeatherData.put(weatherData.getLocationID(), weatherData1);
			}
		}
		writeBaseWeatherData();
	}

	/**
	 * The checks run in order and return at the first match: last shown location, any widget's
	 * location, the watch location, the status bar notification location, then the favorites list.
	 */
	public boolean isUseLocationForWeatherUpdate(int locationID) {

		// getLastShowLocation returns 0 when nothing has been stored, so before a first write
		// location ID 0 counts as in use.
		if (getLastShowLocation() == locationID) {
			return true;
		}

		ArrayList<Integer> widgets = getWidgetIDs();
		for (Integer widgetID : widgets) {
			// A WidgetPreferenceManager is built for each registered widget on every call, so the
			// cost grows with the number of widgets.
			WidgetPreferenceManager manager = new WidgetPreferenceManager(mContext, widgetID);
			if (manager.getWidgetLocationID() == locationID)
				return true;
		}

		if (locationID == getWatchSamsungGearLocationID()) {
			return true;
		}

		if (locationID == getStatusBarNotificationLocationID()) {
			return true;
		}

		return getFavoritesList().contains(locationID);
	}

	/**
	 * Never-loaded state reads as 0 ms, i.e. the 1970 epoch, so any age check treats it as long
	 * expired.
	 */
	public Calendar getLastLoadNearbyDate() {
		Calendar result = Calendar.getInstance();
		long lastLoad = mPreference.getLong(KEY_LAST_LOAD_NEARBY_LOCATION, 0);
		result.setTimeInMillis(lastLoad);
		return result;
	}

	public void writeLastLoadNearbyDate(Calendar date) {
		mPreference.edit().putLong(KEY_LAST_LOAD_NEARBY_LOCATION, date.getTime().getTime()).apply();
	}

	public void writeCurrentLocation(Location location) {
		writeLocationInPreference(KEY_CURRENT_LOCATION, location);
	}

	public Location getCurrentLocation() {
		return readLocationFromPreference(KEY_CURRENT_LOCATION);
	}

	/**
	 * The cache is filled through an encode and decode round trip instead of keeping the argument,
	 * so later changes to the caller's object do not reach the cache. A null argument clears both
	 * the cache and the stored string.
	 */
	public void writeLastCurrentPoint(GMWeatherData lastCurrentPoint) {
		String data = "";
		if (lastCurrentPoint != null) {
			try {
				data = lastCurrentPoint.encode().toString();
				if (mLastCurrentPoint == null)
					mLastCurrentPoint = new GMWeatherData();
				mLastCurrentPoint.decode(lastCurrentPoint.encode());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mLastCurrentPoint = null;
		}
		mPreference.edit().putString(KEY_LAST_CURRENT_POINT, data).apply();
	}

	/**
	 * Decoded lazily from preferences. A blank string or a parse failure both leave the result
	 * null. The cached object itself is returned, not a copy.
	 */
	public GMWeatherData getLastCurrentPoint() {
		if (mLastCurrentPoint == null) {
			String data = mPreference.getString(KEY_LAST_CURRENT_POINT, "");
			if (!data.trim().isEmpty()) {
				mLastCurrentPoint = new GMWeatherData();
				try {
					JSONObject jsonData = new JSONObject(data);
					mLastCurrentPoint.decode(jsonData);
				} catch (Exception e) {
					e.printStackTrace();
					mLastCurrentPoint = null;
				}
			}
		}
		return mLastCurrentPoint;
	}

	/**
	 * IDs are stored separated by spaces, e.g. "3 17" gives [3, 17]. An empty string splits into
	 * one empty item, which the trim check skips, giving an empty list.
	 */
	private void readWidgetIDs() {
		mWidgetIDs = new CopyOnWriteArrayList<>();
		String idString = mPreference.getString(KEY_WIDGET_IDS, "");
		String[] split = idString.split(" ");
		if (split.length > 0) {
			for (String item : split) {
				if (!item.trim().isEmpty())
					mWidgetIDs.add(Integer.parseInt(item.trim()));
			}
		}
	}

	/**
	 * Writes the IDs joined by single spaces with no trailing separator, the form readWidgetIDs
	 * expects.
	 */
	private void saveWidgetIDs() {
		if (mWidgetIDs == null)
			readWidgetIDs();
		StringBuilder widgetIDBuilder = new StringBuilder();
		for (int i : mWidgetIDs) {
			if (widgetIDBuilder.length() > 0)
				widgetIDBuilder.append(" ");
			widgetIDBuilder.append(i);
		}
		mPreference.edit().putString(KEY_WIDGET_IDS, widgetIDBuilder.toString()).apply();
	}

	/**
	 * Adds and saves only when the ID is not already registered.
	 */
	public void addWidgetID(int widgetID) {
		if (mWidgetIDs == null) {
			readWidgetIDs();
		}

		if (!mWidgetIDs.contains(widgetID)) {
			mWidgetIDs.add(widgetID);
			saveWidgetIDs();
		}
	}

	/**
	 * The widget's location is read before the widget is removed, and the widget is removed before
	 * the usage check, so the check no longer counts this widget. A location of -1 skips the base
	 * cleanup.
	 */
	public void deleteWidgetID(int widgetID) {
		if (mWidgetIDs == null) {
			readWidgetIDs();
		}

		WidgetPreferenceManager widgetPreferenceManager = new WidgetPreferenceManager(mContext, widgetID);
		int locationID = widgetPreferenceManager.getWidgetLocationID();
		mWidgetIDs.remove((Integer) widgetID);
		saveWidgetIDs();
		if (locationID != -1 && !isUseLocationForWeatherUpdate(locationID)) {
			deleteLocationFromBase(locationID);
		}
	}

	/**
	 * Returns a fresh copy so callers may change it freely.
	 */
	public ArrayList<Integer> getWidgetIDs() {
		if (mWidgetIDs == null) {
			readWidgetIDs();
		}
		ArrayList<Integer> widgetIDs = new ArrayList<>();
		widgetIDs.addAll(mWidgetIDs);
		return widgetIDs;
	}

	public void writeLastScreen(String activityName) {
		mPreference.edit().putString(KEY_LAST_SCREEN, activityName).apply();
	}

	public String getLastScreen() {
		return mPreference.getString(KEY_LAST_SCREEN, "");
	}

	public void writeLastMainTabIndex(int index) {
		mPreference.edit().putInt(KEY_LAST_MAIN_TAB, index).apply();
	}

	public int getLastMainTabIndex() {
		return mPreference.getInt(KEY_LAST_MAIN_TAB, 0);
	}

	public void writeLastDetailsTabIndex(int index) {
		mPreference.edit().putInt(KEY_LAST_DETAILS_TAB, index).apply();
	}

	public int getLastDetailsTabIndex() {
		return mPreference.getInt(KEY_LAST_DETAILS_TAB, 0);
	}

	/**
	 * Read by isUseLocationForWeatherUpdate, so this location's base weather entry is kept for as
	 * long as it stays the last shown.
	 */
	public void writeLastShowLocation(int locationID) {
		mPreference.edit().putInt(KEY_LAST_SHOW_LOCATION, locationID).apply();
	}

	public int getLastShowLocation() {
		return mPreference.getInt(KEY_LAST_SHOW_LOCATION, 0);
	}

	public void writeLastMainScroll(int scroll) {
		mPreference.edit().putInt(KEY_LAST_MAIN_SCROLL, scroll).apply();
	}

	public int getLastMainScroll() {
		return mPreference.getInt(KEY_LAST_MAIN_SCROLL, 0);
	}

	public void writeLastChildScroll(int scroll) {
		mPreference.edit().putInt(KEY_LAST_CHILD_SCROLL, scroll).apply();
	}

	public int getLastChildScroll() {
		return mPreference.getInt(KEY_LAST_CHILD_SCROLL, 0);
	}

	/**
	 * Stored as epoch milliseconds; getLastRequestUpdateDate returns the epoch when nothing has
	 * been saved.
	 */
	public void writeLastRequestUpdateDate(Date date) {
		mPreference.edit().putLong(KEY_LAST_REQUEST_UPDATE_DATE, date.getTime()).apply();
	}

	public Date getLastRequestUpdateDate() {
		return new Date(mPreference.getLong(KEY_LAST_REQUEST_UPDATE_DATE, 0));
	}
	
	/**
	 * Updates the cached field and the stored value together, so getNTPOffset matches what the
	 * next run will load.
	 */
	public void writeNTPOffset(long    offset) {
		
		mNTPOffset = offset;
		mPreference.edit().putLong(KEY_NTP_OFFSET, offset).apply();
	}
	
	public long getNTPOffset() {
		return mNTPOffset;
	}

	/**
	 * Format is "latitude longitude provider", e.g. "55.75 37.61 gps"; a null location stores an
	 * empty string.
	 */
	private void writeLocationInPreference(String key, Location location) {
		String data = "";
		if (location != null) {
			data = String.valueOf(location.getLatitude()) + " " + String.valueOf(location.getLongitude()) +
					" " + location.getProvider();
		}

		mPreference.edit().putString(key, data).apply();
	}

	/**
	 * An empty or one-part string returns null. The provider is set only when there are exactly
	 * three parts, so a provider containing a space is not restored.
	 */
	private Location readLocationFromPreference(String key) {
		String data = mPreference.getString(key, "");
		String[] split = data.split(" ");
		if (split.length < 2) {
			return null;
		}

		Location location = new Location("");
		location.setLatitude(Double.parseDouble(split[0]));
		location.setLongitude(Double.parseDouble(split[1]));
		if (split.length == 3) {
			location.setProvider(split[2]);
		}

		return location;
	}

	/**
	 * Writes "0.0 0.0 " (empty provider). split drops the trailing empty part, so a later read
	 * returns a location at 0,0 rather than null.
	 */
	private void clearLocation(String key) {
		Location nullLocation = new Location("");
		nullLocation.setLongitude(0);
		nullLocation.setLatitude(0);
		writeLocationInPreference(key, nullLocation);
	}

	/**
	 * Example: [4, 7, 9] becomes "4,7,9". The last comma is removed, unlike the favorites format.
	 * A null list gives "".
	 */
	public static String listToString(List<Integer> list) {
		if(list == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < list.size(); i++) {
			sb.append(list.get(i)).append(",");
		}

		if(sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * An empty string returns null. Items that are not integers are logged and skipped, so "4,x,9"
	 * gives [4, 9].
	 */
	private static List<Integer> stringToList(String str) {
		if(str.isEmpty()) {
			return null;
		}

		String[] splitArray = str.split(",");
		if(splitArray.length > 0) {
			List<Integer> list = new ArrayList<>();
			for(String s : splitArray) {
				try {
					list.add(Integer.parseInt(s));
				} catch (NumberFormatException e) {
					GMLog.send_e(LOG_TAG, "stringToList: %s не является числом!", s);
				}
			}

			return list;
		}

		return null;
	}

	public void setSortedDetailWidgets(List<Integer> listDetails) {
		mPreference.edit().putString(KEY_SORTED_DETAIL_WIDGETS, listToString(listDetails)).apply();
	}

	/**
	 * Returns null when no order has been stored, so callers must supply their own fallback.
	 */
	public List<Integer> getSortedDetailWidgets() {
		return stringToList(mPreference.getString(KEY_SORTED_DETAIL_WIDGETS, ""));
	}

	public void setUsedDetailWidgets(List<Integer> listDetails) {
		mPreference.edit().putString(KEY_USED_DETAIL_WIDGETS, listToString(listDetails)).apply();
	}

	/**
	 * Falls back to GMConstant.getDefaultWeatherParameterOrder when nothing is stored. An empty
	 * list was stored as "", which reads as null, so saving an empty list also gives the default.
	 */
	public List<Integer> getUsedDetailWidgets() {
		List<Integer> used = stringToList(mPreference.getString(KEY_USED_DETAIL_WIDGETS, ""));
		return used == null ? GMConstant.getDefaultWeatherParameterOrder() : used;
	}

	public boolean isEnableGPS() {
		return isEnableGPS;
	}

	public boolean isEnableCurrentLocation() {
		return isEnableCurrentLocation;
	}

	/**
	 * -1 means no watch location is set, and isUseLocationForWeatherUpdate then matches it only
	 * against an ID of -1.
	 */
	public int getWatchSamsungGearLocationID() {
		return mPreference.getInt(KEY_WATCH_SAMSUNG_GEAR_LOCATION_ID, -1);
	}

	public void setWatchSamsungGearLocationID(int locationID) {
		mPreference.edit().putInt(KEY_WATCH_SAMSUNG_GEAR_LOCATION_ID, locationID).apply();
	}

	public void setEnabledStatusBarNotification(boolean enable) {
		mPreference.edit().putBoolean(KEY_STATUSBAR_NOTIFICATION_ENABLED, enable).apply();
	}

	public boolean isEnableStatusBarNotification() {
		return mPreference.getBoolean(KEY_STATUSBAR_NOTIFICATION_ENABLED, false);
	}

	public void setStatusbarNotificationLocationID(int locationID) {
		mPreference.edit().putInt(KEY_STATUSBAR_NOTIFICATION_LOCATION_ID, locationID).apply();
	}

	public int getStatusBarNotificationLocationID() {
		return mPreference.getInt(KEY_STATUSBAR_NOTIFICATION_LOCATION_ID, -1);
	}

	public void setStatusbarNotificationBackgroundColor(int color) {
		mPreference.edit().putInt(KEY_STATUSBAR_NOTIFICATION_BACKGROUND_COLOR, color).apply();
	}

	/**
	 * When no colour has been stored, the default is resolved from the colour resource on each
	 * call.
	 */
	public int getStatusbarNotificationBackgroundColor() {
		return mPreference.getInt(KEY_STATUSBAR_NOTIFICATION_BACKGROUND_COLOR, ContextCompat.getColor(mContext, R.color.background_dark));
	}

	public void setStatusbarNotificationTextColor(int color) {
		mPreference.edit().putInt(KEY_STATUSBAR_NOTIFICATION_TEXT_COLOR, color).apply();
	}

	public int getStatusbarNotificationTextColor() {
		return mPreference.getInt(KEY_STATUSBAR_NOTIFICATION_TEXT_COLOR, ContextCompat.getColor(mContext, R.color.dark_text));
	}

	/**
	 * Read once at construction, from a string that loadLanguage sets to "0" on a first run.
	 */
	public int getUpdatePeriod() {
		return mUpdatePeriod;
	}
}

package ru.privara.privara.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMDataManager;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.gmnetworking.error.GMError;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;

/**
 * Fetches the weather of the favourite places, the current location and the nearby places from the
 * server, stores it and tells the screens and widgets by broadcast.
 */
public class GMIntentService extends JobIntentService {

    private static final String LOG_TAG = "Privara.GMIntentService";
    private static final int JOB_ID = 1011;
    private static final int NEARBY_COUNT = 10;

    private static final String ACTION_UPDATE_WEATHER_INFO = "ru.privara.privara.action.update_weather_info";
    private static final String ACTION_UPDATE_LOCATION_WEATHER_INFO = "ru.privara.privara.action.update_location_weather_info";
    private static final String ACTION_UPDATE_CURRENT_LOCATION_WEATHER = "ru.privara.privara.action.update_current_location_weather";
    private static final String ACTION_UPDATE_NEARBY_LOCATION = "ru.privara.privara.action.update_nearby_location";
    private static final String ACTION_UPDATE_LANGUAGE_NAME = "ru.privara.privara.action.update_language_name";

    public static final String BROADCAST_ACTION_WEATHER_INFO_UPDATED = "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED";
    public static final String BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL = "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL";
    public static final String BROADCAST_ACTION_UPDATED_CURRENT_LOCATION_WEATHER = "ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER";
    public static final String BROADCAST_ACTION_UPDATED_NEARBY_LOCATION_LIST = "ru.privara.privara.action.UPDATED_NEARBY_LOCATION_LIST";

    private static final String PARAM_LOCATION_ID = "locationID";
    private static final String PARAM_FORCE = "force";
    private static final String PARAM_LOCATION = "location";
    private static final String PARAM_PREVIOUS_LOCATION = "previous_location";
    private static final String PARAM_LOCATION_TYPE = "location_type";

    /** The stored places (favourites and those shown, on widgets or in the notification) and the current location, whose data is older than the update period. */
    public static void startUpdateWeatherInfo(Context context) {
        enqueue(context, new Intent(ACTION_UPDATE_WEATHER_INFO));
    }

    public static void startUpdateLocationWeatherInfo(Context context, int locationID, boolean force) {
        enqueue(context, new Intent(ACTION_UPDATE_LOCATION_WEATHER_INFO)
                .putExtra(PARAM_LOCATION_ID, locationID).putExtra(PARAM_FORCE, force));
    }

    public static void startUpdateCurrentLocationWeather(Context context) {
        enqueue(context, new Intent(ACTION_UPDATE_CURRENT_LOCATION_WEATHER));
    }

    /** The places around the new position, or around the previous one when there is no new fix. */
    public static void startUpdateNearbyLocation(Context context, Location location, Location previousLocation, String typeLocation) {
        enqueue(context, new Intent(ACTION_UPDATE_NEARBY_LOCATION)
                .putExtra(PARAM_LOCATION, location)
                .putExtra(PARAM_PREVIOUS_LOCATION, previousLocation)
                .putExtra(PARAM_LOCATION_TYPE, typeLocation));
    }

    /** The names of the stored places in the app's language; forced, their weather too. */
    public static void updateLocationsLanguageName(Context context, boolean force) {
        enqueue(context, new Intent(ACTION_UPDATE_LANGUAGE_NAME).putExtra(PARAM_FORCE, force));
    }

    private static void enqueue(Context context, Intent work) {
        enqueueWork(context, GMIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        GMLog.send_i(LOG_TAG, action);
        if (ACTION_UPDATE_WEATHER_INFO.equals(action)) {
            for (int locationID : PreferencesManager.getInstance().getIDLocationsBase()) {
                updateLocation(locationID, false);
            }
            if (PreferencesManager.getInstance().isEnableCurrentLocation()) {
                updateCurrentLocation();
            }
            sendBroadcast(new Intent(BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL));
        } else if (ACTION_UPDATE_LOCATION_WEATHER_INFO.equals(action)) {
            updateLocation(intent.getIntExtra(PARAM_LOCATION_ID, -1), intent.getBooleanExtra(PARAM_FORCE, false));
        } else if (ACTION_UPDATE_CURRENT_LOCATION_WEATHER.equals(action)) {
            updateCurrentLocation();
        } else if (ACTION_UPDATE_NEARBY_LOCATION.equals(action)) {
            Location location = intent.getParcelableExtra(PARAM_LOCATION);
            updateNearby(location != null ? location : (Location) intent.getParcelableExtra(PARAM_PREVIOUS_LOCATION));
            sendBroadcast(new Intent(BROADCAST_ACTION_UPDATED_NEARBY_LOCATION_LIST)
                    .putExtra(PARAM_LOCATION_TYPE, String.valueOf(intent.getStringExtra(PARAM_LOCATION_TYPE))));
            if (location != null && PreferencesManager.getInstance().isEnableCurrentLocation()) {
                updateCurrentLocation();
            }
        } else if (ACTION_UPDATE_LANGUAGE_NAME.equals(action)) {
            updateLanguageNames(intent.getBooleanExtra(PARAM_FORCE, false));
        }
    }

    /** Broadcasts reach the app's own runtime receivers and its widget providers. */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent.setPackage(getPackageName()));
    }

    private String getLanguage() {
        return PreferencesManager.getInstance().getLanguageCode();
    }

    private int getTimeout() {
        return getResources().getInteger(R.integer.internet_timeout_in_ms);
    }

    private boolean isStale(GMWeatherData data) {
        long period = Math.max(getResources().getInteger(R.integer.interval_for_update_weather) * 1000L,
                60000L * PreferencesManager.getInstance().getUpdatePeriod());
        return data == null || data.getLoadDate() == null
                || Math.abs(System.currentTimeMillis() - data.getLoadDate().getTime()) > period;
    }

    private GMWeatherData fetchWeather(int locationID) throws GMError {
        ArrayList<GMWeatherData> list = GMDataManager.getInstance().getWeatherDataForLocations(locationID, getLanguage(), getTimeout(), null);
        if (list.isEmpty()) {
            return null;
        }
        GMWeatherData data = list.get(0);
        data.setLoadDate(new Date());
        return data;
    }

    private void updateLocation(int locationID, boolean force) {
        if (locationID == -1) {
            updateCurrentLocation();
            return;
        }
        if (!force && !isStale(PreferencesManager.getInstance().getLocationInfo(locationID))) {
            return;
        }
        try {
            GMWeatherData data = fetchWeather(locationID);
            if (data != null) {
                PreferencesManager.getInstance().addLocationInfo(data);
                sendBroadcast(new Intent(BROADCAST_ACTION_WEATHER_INFO_UPDATED).putExtra(PARAM_LOCATION_ID, locationID));
            }
        } catch (GMError e) {
            GMLog.send_e(LOG_TAG, e.getErrorMessage());
        }
    }

    /** The weather of the place nearest to the stored position becomes the current point. */
    private void updateCurrentLocation() {
        Location location = PreferencesManager.getInstance().getCurrentLocation();
        if (location == null) {
            return;
        }
        try {
            ArrayList<GMWeatherData> places = GMDataManager.getInstance().getLocationsByCoordinates(
                    location.getLatitude(), location.getLongitude(), 1, getLanguage(), false, getTimeout(), true, null);
            if (places.isEmpty()) {
                return;
            }
            GMWeatherData data = fetchWeather(places.get(0).getLocationID());
            if (data == null) {
                return;
            }
            if (PreferencesManager.getInstance().getIDLocationsBase().contains(data.getLocationID())) {
                PreferencesManager.getInstance().addLocationInfo(data);
                sendBroadcast(new Intent(BROADCAST_ACTION_WEATHER_INFO_UPDATED).putExtra(PARAM_LOCATION_ID, data.getLocationID()));
            }
            data.setLocationCustomName(getString(R.string.current_location));
            String cityName = CommonUtils.getLocationCityName(this, location);
            if (cityName != null && !cityName.isEmpty()) {
                data.setLocationName(cityName);
            }
            PreferencesManager.getInstance().writeLastCurrentPoint(data);
            sendBroadcast(new Intent(BROADCAST_ACTION_UPDATED_CURRENT_LOCATION_WEATHER));
            // Each widget provider in use gets its own copy: it redraws the widgets of the class
            // that the intent names.
            Set<ComponentName> providers = new HashSet<>();
            for (int widgetID : PreferencesManager.getInstance().getWidgetIDs()) {
                AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetID);
                if (info != null && providers.add(info.provider)) {
                    sendBroadcast(new Intent(BROADCAST_ACTION_UPDATED_CURRENT_LOCATION_WEATHER).setComponent(info.provider));
                }
            }
        } catch (GMError e) {
            GMLog.send_e(LOG_TAG, e.getErrorMessage());
        }
    }

    private void updateNearby(Location location) {
        if (location == null) {
            return;
        }
        try {
            PreferencesManager.getInstance().writeLastNearbyLocations(GMDataManager.getInstance().getLocationsByCoordinates(
                    location.getLatitude(), location.getLongitude(), NEARBY_COUNT, getLanguage(), true, getTimeout(), true, null));
        } catch (GMError e) {
            GMLog.send_e(LOG_TAG, e.getErrorMessage());
        }
    }

    private void updateLanguageNames(boolean force) {
        ArrayList<Integer> ids = PreferencesManager.getInstance().getIDLocationsBase();
        if (!ids.isEmpty()) {
            int[] idArray = new int[ids.size()];
            for (int i = 0; i < idArray.length; i++) {
                idArray[i] = ids.get(i);
            }
            try {
                for (GMWeatherData named : GMDataManager.getInstance().getLocalizedNamesForLocations(idArray, getLanguage(), getTimeout(), null)) {
                    GMWeatherData data = PreferencesManager.getInstance().getLocationInfo(named.getLocationID());
                    if (data != null) {
                        data.setLocationName(named.getLocationName());
                        data.setLocationName_R(named.getLocationName_R());
                        PreferencesManager.getInstance().addLocationInfo(data);
                    }
                }
            } catch (GMError e) {
                GMLog.send_e(LOG_TAG, e.getErrorMessage());
            }
        }
        if (force) {
            for (int locationID : ids) {
                updateLocation(locationID, true);
            }
            updateCurrentLocation();
        }
        sendBroadcast(new Intent(BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL));
    }
}

/*
 * Keeps home-screen weather widgets up to date as background work queued through JobIntentService.
 * Static helpers build intents with one of three actions and enqueue them under one job ID, and
 * onHandleWork passes each one to a handler. A handler draws a state with updateWidgetView and
 * calls checkAndUpdateWeatherData. That call finds the widget's location, using a GPS or network
 * fix or cell towers for the current position, and then reuses or downloads forecast data kept in
 * PreferencesManager. Afterwards the handler draws the result and sets an AlarmManager alarm for a
 * view-only refresh two seconds later. Per-widget settings live in WidgetPreferenceManager, and
 * every view refresh rewrites its clock flag, which the handlers read to decide whether to skip
 * loading and which final state to draw.
 */
package ru.privara.privara.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.privara.receiver.StartJobIntentServiceReceiver;
import ru.privara.privara.ui.widgets.WidgetBuilder;
import ru.privara.privara.ui.widgets.preference.WidgetPreferenceManager;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMDataManager;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.gmnetworking.error.GMError;
import ru.privara.gmutils.cell.CellUtils;
import ru.privara.gmutils.cell.GMCellInfo;

/**
 * JobIntentService handles queued work items one at a time on a background thread, so each
 * Thread.sleep below also delays every item queued after it.
 */
public class GMWidgetService extends JobIntentService {
    private static final String LOG_TAG = "Privara.GMWidgetService"; //$NON-NLS-1$

    /**
     * Passed by every enqueue call and by the alarm path in delayedUpdateWidget, so all work for
     * this service goes into the same job queue.
     */
    static final int JOB_ID = 1010;
    public static final String ACTION_UPDATE_WIDGET = "ACTION_UPDATE_WIDGET";
    private static final String ACTION_UPDATE_VIEW_WIDGET = "ACTION_UPDATE_VIEW_WIDGET";
    private static final String ACTION_UPDATE_ALL_WIDGETS = "ACTION_UPDATE_ALL_WIDGETS";
    public static final String PARAM_WIDGET_ID = "widgetID";
    public static final String PARAM_FORCE_UPDATE_DATA = "force_update_data";
    public static final String PARAM_WIDGET_STATE = "widget_state";
    static int jobsCounter = 0;
    static int waitingJobsCounter = 0;
    /**
     * Upper limit for Location.getAccuracy, which is in metres. A fix reporting 3500 is dropped
     * and one reporting 1200 is kept.
     */
    private final int LOCATION_ACCURACY = 3000;
    private IBinder mBinder;

    /**
     * Entry point used by the static helpers. It always passes JOB_ID, so JobIntentService
     * schedules the intent on the shared queue.
     */
    public static void enqueueWork(Context context, Intent work) {
        GMLog.send_i(LOG_TAG, "enqueueWork %d", GMWidgetService.jobsCounter);
        enqueueWork(context, GMWidgetService.class, JOB_ID, work);
    }

    @Override
    public boolean onStopCurrentWork() {
        GMLog.send_i(LOG_TAG, "onStopCurrentWork");
        return super.onStopCurrentWork();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GMLog.send_i(LOG_TAG, "onCreate");
        // The service enters the foreground as soon as it is created. Before Android O it posts a
        // blank Notification with ID 1. From O on it posts a notification tied to its own channel,
        // built in startMyOwnForeground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    /**
     * Registers a silent channel with IMPORTANCE_NONE and posts the service notification under ID
     * 222. Calling createNotificationChannel again with an existing channel ID creates no
     * duplicate, so this can run on every onCreate.
     */
    private void startMyOwnForeground() {
        GMLog.send_i(LOG_TAG, "startMyOwnForeground");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "privara_widgets_update_channel";
            String channelName = "Widgets updating service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.enableLights(false);
            chan.enableVibration(false);
            chan.setSound(null, null);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                    .setVibrate(new long[]{0L});

            Notification notification = notificationBuilder
                    .setContentTitle(channelName)
                    .setContentText("Requires for widgets updating")
                    .setSmallIcon(R.mipmap.ic_privara)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(222, notification);
        }
    }

    @Override
    public void onDestroy() {
        GMLog.send_i(LOG_TAG, "onDestroy");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // stopForeground(true) also removes the notification posted under ID 222 in
            // startMyOwnForeground.
            stopForeground(true);
        }
        super.onDestroy();
    }

    /**
     * Обновление отображения одного виджета
     *
     * @param context  контекст приложения
     * @param widgetID идентификатор виджета для обновления
     */
    public static void updateViewWidget(Context context, int widgetID) {
        // PARAM_WIDGET_STATE is not put here, so handleUpdateViewWidget falls back to state 0.
        // Nothing is downloaded on this path.
        GMLog.send_i(LOG_TAG, "Обновляем view виджета: %s", widgetID);
        Intent updateIntent = new Intent(context, GMWidgetService.class);
        updateIntent.setAction(ACTION_UPDATE_VIEW_WIDGET);
        updateIntent.putExtra(PARAM_WIDGET_ID, widgetID);
        enqueueWork(context, updateIntent);
    }

    /**
     * Обновление одного виджета
     *
     * @param context           контекст приложения
     * @param widgetID          идентификатор виджета для обновления
     * @param forceUpdateParams форсирует ли принудительное обновление данных
     */
    public static void updateWidget(Context context, int widgetID, boolean forceUpdateParams) {
        // Queues a full update for one widget. With forceUpdateParams set to true, both the
        // handler's skip test and the freshness test in checkAndUpdateWeatherData are bypassed.
        GMLog.send_i(LOG_TAG, "Обновляем виджет: %s", widgetID);
        Intent updateIntent = new Intent(context, GMWidgetService.class);
        updateIntent.setAction(ACTION_UPDATE_WIDGET);
        updateIntent.putExtra(PARAM_WIDGET_ID, widgetID);
        updateIntent.putExtra(PARAM_FORCE_UPDATE_DATA, forceUpdateParams);
        enqueueWork(context, updateIntent);
    }

    /**
     * Обновление одного виджета
     *
     * @param context  контекст приложения
     * @param widgetID идентификатор виджета для обновления
     */
    public static void updateWidget(Context context, int widgetID) {
        // Same as passing false, so stored data that is still fresh is reused instead of
        // downloaded.
        GMLog.send_i(LOG_TAG, "updateWidget2");
        updateWidget(context, widgetID, false);
    }

    /**
     * Обновление всех виджетов
     *
     * @param context           контекст приложения
     * @param forceUpdateParams форсирует ли принудительное обновление данных
     */
    public static void updateAllWidgets(Context context, boolean forceUpdateParams) {
        // Queues one work item for all widgets. handleUpdateAllWidget then decides for each ID
        // from PreferencesManager.getWidgetIDs whether a reload is due.
        GMLog.send_i(LOG_TAG, "updateAllWidgets");

        Intent updateAllWidgetsIntent = new Intent(context, GMWidgetService.class);
        updateAllWidgetsIntent.setAction(GMWidgetService.ACTION_UPDATE_ALL_WIDGETS);
        updateAllWidgetsIntent.putExtra(GMWidgetService.PARAM_FORCE_UPDATE_DATA, forceUpdateParams);
        enqueueWork(context, updateAllWidgetsIntent);
    }

    /**
     * Обработка сервиса
     *
     * @param intent намерение для обработки сервисом
     */
    @Override
    protected void onHandleWork(Intent intent) {
        GMLog.send_i(LOG_TAG, "onHandleWork");
        // A null intent ends the work item and nothing is drawn.
        if (intent == null) {
            GMLog.send_i(LOG_TAG, "onHandleWork null");
            return;
        }

        final String action = intent.getAction();
        GMLog.send_i(LOG_TAG, action);
        // An action other than the three constants matches no case and the item does nothing.
        switch (action) {
            case ACTION_UPDATE_WIDGET:
                handleUpdateWidget(intent);
                break;
            case ACTION_UPDATE_VIEW_WIDGET:
                handleUpdateViewWidget(intent);
                break;
            case ACTION_UPDATE_ALL_WIDGETS:
                handleUpdateAllWidget(intent);
                break;
        }
    }

    /**
     * Обновление всех виджетов
     */
    private void handleUpdateAllViewWidgets() {
        // Redraws every registered widget in state 0 from stored data, without loading anything.
        GMLog.send_i(LOG_TAG, "handleUpdateAllViewWidgets");
        for (int widgetID : PreferencesManager.getInstance().getWidgetIDs()) {
            updateWidgetView(widgetID, 0);
        }
        GMLog.send_i(LOG_TAG, "Закончено обновление view всех виджетов.");
    }

    /**
     * Обновление одного виджета
     *
     * @param intent намерение для обработки
     */
    private void handleUpdateViewWidget(final Intent intent) {
        GMLog.send_i(LOG_TAG, "handleUpdateViewWidget");

        // The widget ID falls back to -1 when the extra is missing. updateWidgetView draws only if
        // AppWidgetManager returns provider info for the ID.
        int widgetID = intent.getIntExtra(PARAM_WIDGET_ID, -1);
        int widgetState = intent.getIntExtra(PARAM_WIDGET_STATE, 0);
        updateWidgetView(widgetID, widgetState);
        GMLog.send_i(LOG_TAG, "Виджет обновлен в handleUpdateViewWidget.");
    }

    /**
     * Обновление одного виджета
     *
     * @param intent намерение для обработки
     */
    private void handleUpdateWidget(final Intent intent) {

        // minUpdateTime is the larger of the resource interval (seconds) and the user's update
        // period (minutes), both converted to milliseconds. For example, 600 s and 15 min give
        // max(600000, 900000) = 900000 ms.
        GMLog.send_i(LOG_TAG, "handleUpdateWidget");

        // минимальное время между загрузками данных
        long minUpdateTime = Math.max((getResources().getInteger(R.integer.interval_for_update_weather) * 1000),
                PreferencesManager.getInstance().getUpdatePeriod() * 60 * 1000); // в миллисекундах
        int widgetID = intent.getIntExtra(PARAM_WIDGET_ID, -1);
        // принудительное обновление данных
        boolean forceUpdateParams = intent.getBooleanExtra(PARAM_FORCE_UPDATE_DATA, false);

        WidgetPreferenceManager preferenceManager = new WidgetPreferenceManager(getApplicationContext(), widgetID);
        // -1 означает текущее местоположение
        int locationID = preferenceManager.getWidgetLocationID();
        // Stored record for the widget's location; for -1 it is the cached current-position
        // record. Its load date is used by the skip test below.
        GMWeatherData lastWeatherData = PreferencesManager.getInstance().getLocationInfo(locationID);

        GMLog.send_i(LOG_TAG, "widgetID = %s, locationID = %s", widgetID, locationID);

        // The start time is taken before the first redraw, so the minimum display time below
        // includes that redraw.
        Calendar startOperationTime = Calendar.getInstance();
        // State 1 is drawn before any check so the widget changes at once. State 2 is drawn at the
        // end, and the delayed alarm sets state 0 about two seconds later.
        updateWidgetView(widgetID, 1);

        // не пора обновляться
        if (!forceUpdateParams &&
                lastWeatherData != null &&
                preferenceManager.getWithTime() != true &&

                // Не пора обновлять данные
                System.currentTimeMillis() - lastWeatherData.getLoadDate().getTime() < minUpdateTime) {
            // Loading is skipped only when it is not forced, stored data exists, the clock layout
            // is off and the data is younger than minUpdateTime. For example, data loaded 300000
            // ms ago against a 900000 ms minimum is skipped. The fixed 3 s sleep keeps state 1
            // visible as long as the loading path does.
            GMLog.send_i(LOG_TAG, "Пропуск обновления виджета");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                GMLog.send_e(LOG_TAG, e.getMessage());
            }
            updateWidgetView(widgetID, 2);
            delayedUpdateWidget(widgetID);
            return;
        }

        // checkAndUpdateWeatherData runs its own freshness test. So when the clock flag made the
        // skip test fail, it can still return true without downloading.
        boolean result = checkAndUpdateWeatherData(widgetID, forceUpdateParams);

        Calendar endOperationTime = Calendar.getInstance();

        // Pads the loading state to at least 3 s. If the check took 1200 ms the thread sleeps 1800
        // ms; if it took 3000 ms or more there is no sleep.
        long operationDuration = endOperationTime.getTimeInMillis() - startOperationTime.getTimeInMillis();
        if (operationDuration < 3000) {
            try {
                Thread.sleep(3000 - operationDuration);
            } catch (InterruptedException e) {
                GMLog.send_e(LOG_TAG, e.getMessage());
            }
        }
        // State 2 is drawn whether or not the load succeeded, using whatever data
        // PreferencesManager holds for the location.
        updateWidgetView(widgetID, 2);
        delayedUpdateWidget(widgetID);

        // As in the full pass, only a successful load is stamped.
        if (result) {
            // This time is the one handleUpdateAllWidget compares with minUpdateTime. A failed
            // load keeps the older time, so the next full pass finds the widget due again.
            preferenceManager.setUpdateWidgetTime(System.currentTimeMillis());
        }

        GMLog.send_i(LOG_TAG, "Виджет обновлен.");
    }

    /**
     * Повторное обновление данных
     *
     * @param widgetID идентификатор виджета
     */
    private void delayedUpdateWidget(int widgetID) {
        // Schedules a view-only refresh (state 0, no loading) 2000 ms of elapsed time from now.
        // ELAPSED_REALTIME alarms do not wake the device, so one due during sleep is delivered
        // when the device wakes.
        GMLog.send_i(LOG_TAG, "delayedUpdateWidget");

        Intent intent = new Intent(this, GMWidgetService.class);
        intent.setAction(GMWidgetService.ACTION_UPDATE_VIEW_WIDGET);
        intent.putExtra(GMWidgetService.PARAM_WIDGET_ID, widgetID);
        intent.putExtra(GMWidgetService.PARAM_FORCE_UPDATE_DATA, false);
        intent.putExtra(GMWidgetService.PARAM_WIDGET_STATE, 0);
        // toUri runs before setData, so the URI encodes the action, component and extras,
        // including the widget ID. Intents for two different widgets therefore carry different
        // data.
        Uri data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
        // Unique data keeps pending intents of different widgets apart
        intent.setData(data);

        PendingIntent piStartUpdateWeather;
        // From Android O on, the alarm fires a broadcast to the intent built by
        // StartJobIntentServiceReceiver.getIntent with JOB_ID, and FLAG_UPDATE_CURRENT replaces
        // the extras of a matching PendingIntent. Earlier versions start the service directly
        // through a one-shot PendingIntent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            piStartUpdateWeather = PendingIntent.getBroadcast(
                    this,
                    0,
                    StartJobIntentServiceReceiver.getIntent(this, intent, GMWidgetService.JOB_ID),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            piStartUpdateWeather = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot, so the 2 s delay is not affected by wall-clock
        // changes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 2000L,
                piStartUpdateWeather);
    }

    /**
     * Проверка данных и обновление
     *
     * @param widgetID   идентификатор виджета
     * @param forceLoad принудительная загрузка данных
     */
    private boolean checkAndUpdateWeatherData(int widgetID, boolean forceLoad) {

        // Returns true when the data is fresh, was reused or was loaded, and also when no city
        // could be resolved. Returns false when the cell network code is -1, and on any exception
        // caught here.
        GMLog.send_i(LOG_TAG, "checkAndUpdateWeatherData: %s, %s", widgetID, forceLoad);

        // минимальное время между загрузками данных
        long minUpdateTime = Math.max((getResources().getInteger(R.integer.interval_for_update_weather) * 1000),
                PreferencesManager.getInstance().getUpdatePeriod() * 60 * 1000); // в миллисекундах

        WidgetPreferenceManager preferenceManager = new WidgetPreferenceManager(getApplicationContext(), widgetID);

        // -1 означает текущее местоположение
        int locationID = preferenceManager.getWidgetLocationID();
        // The freshness test uses Math.abs, so a load date ahead of the clock by less than
        // minUpdateTime also counts as fresh.
        GMWeatherData locationWeatherData = PreferencesManager.getInstance().getLocationInfo(locationID);

        // проверки
        if (locationWeatherData != null && !forceLoad &&
                Math.abs(System.currentTimeMillis() - locationWeatherData.getLoadDate().getTime()) < minUpdateTime) {
            // Не пора обновлять данные
            return true;
        }
        // пора обновлять данные
        try {
            String languageCode = PreferencesManager.getInstance().getLanguageCode();
            int internetTimeout = getResources().getInteger(R.integer.internet_timeout_in_ms);

            // идентификатор места, для которого загружаются данные
            int weatherLocationID = locationID;
            // For the current position, the ID starts as the cached record's city. If no new city
            // is found, that city is refreshed.
            if (locationID == -1) {
                // Текущее местоположение
                if (locationWeatherData != null) {
                    weatherLocationID = locationWeatherData.getLocationID();
                }
                // проверяем разрешен ли доступ к GPS
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // isGPSAvailable first reflects the network provider. The GPS provider counts only
                // when the user has also enabled GPS in the app's settings.
                boolean isGPSAvailable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (!isGPSAvailable) {
                    isGPSAvailable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            PreferencesManager.getInstance().isEnableGPS();
                }
                // The location path is turned off only when both coarse and fine permission are
                // denied; either one being granted keeps it on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isGPSAvailable &&
                            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        isGPSAvailable = false;
                    }
                }

                Location location = null;
                if (isGPSAvailable) {

                    LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // The GPS fix is used when GMLocationService.isCorrectTimeLocation accepts it.
                    // Otherwise the network fix is used, and that fix may be null.
                    if (GMLocationService.isCorrectTimeLocation(locationGPS)) {
                        GMLog.send_i(LOG_TAG, "Используем координаты GPS.");
                        location = locationGPS;
                    } else {
                        GMLog.send_i(LOG_TAG, "Используем координаты NETWORK.");
                        location = locationNetwork;
                    }

                    // For a fix that is too coarse, location becomes null while isGPSAvailable
                    // stays true. The code then takes the coordinate branch, which needs a
                    // non-null location, so it keeps the cached city and makes no cell lookup.
                    if (location != null && location.getAccuracy() > LOCATION_ACCURACY) {
                        GMLog.send_i(LOG_TAG, "accuracy too low = %s <-- ignoring location update", location.getAccuracy());
                        location = null; //ignore the update as it's not accurate enough
                    } else {

                        if (location != null) {
                            GMLog.send_i(LOG_TAG, "accuracy = %s", location.getAccuracy());
                            GMLog.send_i(LOG_TAG, location.toString());
                            long deltaTime = System.currentTimeMillis() - location.getTime();
                        } else {
                            // When neither provider has a fix, the code falls back to the
                            // cell-tower lookup below.
                            isGPSAvailable = false;
                        }
                    }

                }
                if (!isGPSAvailable) {
                    // используем сотовые вышки
                    GMLog.send_i(LOG_TAG, "Поиск текущего местоположения для виджета по вышкам.");
                    GMCellInfo cellInfo = CellUtils.getCellInfo(this, null);
                    // An mnc of -1 ends the attempt with false, and stored data stays as it is.
                    if (cellInfo.mnc == -1) {
                        return false;
                    }

                    try {
                        ArrayList<GMWeatherData> data = GMDataManager.getInstance().getLocationsByCellInfo(
                                cellInfo.mnc, cellInfo.mcc, cellInfo.lac, cellInfo.cellID, 1, languageCode, false, internetTimeout, true, null);
                        // Only the first match is used. An empty list keeps the cached city ID,
                        // which is still -1 when no current-position record exists.
                        if (data.size() > 0) {
                            weatherLocationID = data.get(0).getLocationID();
                        }
                    } catch (Exception e) {
                        GMLog.send_e(LOG_TAG, e.getMessage());
                        return false;
                    }
                } else {
                    // используем GPS и или сотовые вышки
                    //используем только GPS- под основное положение
                    Location savedLocation = PreferencesManager.getInstance().getCurrentLocation();
                    // A new city is looked up when there is no saved position or no cached data,
                    // or when the rounded latitude or longitude moved by at least 0.01. If
                    // rounding gives 55.75 and 55.79, the 0.04 gap triggers a lookup; if both
                    // round to 55.75, the cached city is kept.
                    if (location != null &&
                            (savedLocation == null ||
                                    Math.abs(CommonUtils.round(savedLocation.getLatitude(), 2) - CommonUtils.round(location.getLatitude(), 2)) >= 0.01f || // 0.01 градуса - примерно 1 км
                                    Math.abs(CommonUtils.round(savedLocation.getLongitude(), 2) - CommonUtils.round(location.getLongitude(), 2)) >= 0.01f || // 0.01 градуса - примерно 1 км
                                    locationWeatherData == null)) {

                        // The fix is reported together with cell info whenever a city search runs,
                        // whether or not the search finds a city.
                        CellUtils.sendCellInfo(this, location, "widget update");

                        GMLog.send_i(LOG_TAG, "Поиск нового города по координатам");
                        ArrayList<GMWeatherData> data = GMDataManager.getInstance().getLocationsByCoordinates(
                                location.getLatitude(), location.getLongitude(), 1, languageCode, false, internetTimeout, true, null);
                        if (data.size() > 0) {
                            weatherLocationID = data.get(0).getLocationID();
                            // The position is saved only when a city came back. After a failed
                            // search, the next comparison is still against the older saved point.
                            PreferencesManager.getInstance().writeCurrentLocation(location);
                        }

                    } else {
                        GMLog.send_i(LOG_TAG, "Координаты не изменились");
                    }
                }
            }

            // -1 here means no city was resolved. Nothing is loaded and the method still returns
            // true.
            if (weatherLocationID != -1) {

                GMWeatherData receivedWeatherData = PreferencesManager.getInstance().getLocationInfo(weatherLocationID);
                // When the resolved city already has data younger than minUpdateTime and the load is
                // not forced, that record is copied into this widget's record instead of being
                // fetched again.
                if (receivedWeatherData != null && !forceLoad && Math.abs(System.currentTimeMillis() - receivedWeatherData.getLoadDate().getTime()) < minUpdateTime) {
                    // Congratulations - the GMWeatherData is recent!
                    try {
                        // The copy lands in the widget's record object, created if absent. For the
                        // current position, that record gets the current-location custom name,
                        // plus the city name from the saved point when
                        // CommonUtils.getLocationCityName returns a non-empty one, and is then
                        // written as the last current point.
                        if (locationWeatherData == null) {
                            locationWeatherData = new GMWeatherData();
                        }
                        locationWeatherData.decode(receivedWeatherData.encode());
                        if (locationID == -1) {
                            // текущее местоположение
                            locationWeatherData.setLocationCustomName(getResources().getString(R.string.current_location));
                            String newNameFromCoords = CommonUtils.getLocationCityName(this, PreferencesManager.getInstance().getCurrentLocation());
                            if (newNameFromCoords != null && !newNameFromCoords.isEmpty()) {
                                locationWeatherData.setLocationName(newNameFromCoords);
                            }
                            // update bd and widget
                            PreferencesManager.getInstance().writeLastCurrentPoint(locationWeatherData);
                        }
                    } catch (Exception ex) {
                        // Any failure while copying returns false, and no download is attempted.
                        ex.printStackTrace();
                        return false;
                    }

                } else {
                    // всегда загружаем полное описание
                    ArrayList<GMWeatherData> weatherData = GMDataManager.getInstance().getWeatherDataForLocations(weatherLocationID, languageCode, internetTimeout, null);
                    // Only the first element is used. An empty reply, or a null first element,
                    // changes nothing, and the method still returns true.
                    if (weatherData.size() > 0 && weatherData.get(0) != null) {
                        GMWeatherData weatherDataFull = weatherData.get(0);
                        // The load date is set to the device's current time, so every freshness
                        // test measures age from when the data was received.
                        weatherDataFull.setLoadDate(Calendar.getInstance().getTime());

                        if (locationID == -1) {
                            // текущее местоположение
                            // венесение изменений для текущего текущего города -> обновляем, которые
                            // отображаются на странице
                            if (PreferencesManager.getInstance().getIDLocationsBase().contains(weatherLocationID)) {
                                PreferencesManager.getInstance().addLocationInfo(weatherDataFull);
                                Intent managerIntent = new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET");
                                managerIntent.putExtra("locationID", weatherLocationID);
                                this.sendBroadcast(managerIntent);
                            }
                            weatherDataFull.setLocationCustomName(getResources().getString(R.string.current_location));
                            String newName = CommonUtils.getLocationCityName(this, PreferencesManager.getInstance().getCurrentLocation());
                            if (newName != null && !newName.isEmpty()) {
                                weatherDataFull.setLocationName(newName);
                            }
                            // The current-position record is always written through
                            // writeLastCurrentPoint, under the current-location custom name and,
                            // when one is found, the city name derived from the saved point.
                            PreferencesManager.getInstance().writeLastCurrentPoint(weatherDataFull);
                        } else {
                            // A fixed location always updates its entry and sends the same
                            // broadcast action with its locationID.
                            PreferencesManager.getInstance().addLocationInfo(weatherDataFull);

                            Intent managerIntent = new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET");
                            managerIntent.putExtra("locationID", weatherLocationID);
                            this.sendBroadcast(managerIntent);
                        }
                    }
                }
            }
        } catch (GMError err) {
            // GMError is logged with its own message. Both catches return false, so callers do not
            // stamp the widget's update time.
            GMLog.send_e(LOG_TAG, err.getErrorMessage());
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Обновление отображения виджета
     *
     * @param widgetID    идентификатор виджета для обновления
     * @param widgetState состояние загрузки данных
     */
    private void updateWidgetView(int widgetID, int widgetState) {
        // Draws one widget from stored data. It returns without drawing when AppWidgetManager has
        // no info for the ID, when the measured size has a zero side, or when WidgetBuilder
        // returns null.
        GMLog.send_i(LOG_TAG, "updateWidgetView");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widgetID);
        if (widgetInfo == null) {
            return;
        }

        Point widgetSize = CommonUtils.getWidgetSize(this, widgetID);
        if (widgetSize.x == 0 || widgetSize.y == 0) return;

        // The data shown is whatever PreferencesManager holds for the widget's location ID, so
        // this draws the result of the last stored load.
        WidgetPreferenceManager preferenceManager = new WidgetPreferenceManager(this, widgetID);

        RemoteViews remoteViews = new WidgetBuilder(this)
                .setWidgetSize(widgetSize.x, widgetSize.y)
                .setWeatherData(PreferencesManager.getInstance().getLocationInfo(preferenceManager.getWidgetLocationID()))
                .setWidgetType(preferenceManager.getWidgetViewType())
                .setTextColor(preferenceManager.getTextColor())
                .setBackgroundColor(preferenceManager.getBackgroundColor())
                .tryShowClock(preferenceManager.isShowClock())
                .setWidgetID(widgetID)
                .setWidgetState(widgetState)
                .buildRemoteView();
        if (remoteViews == null) return;

        // Syncs the widget's clock flag with the layout WidgetBuilder chose. For the two known
        // layouts the flag is written only when it changes; any other layout always writes false.
        // The handlers read this flag to bypass skipping and the delayed refresh.
        if (remoteViews.getLayoutId() == R.layout.widget_base_with_clock) {
            if (preferenceManager.getWithTime() != true) {
                preferenceManager.setWithTime(true);
            }
        } else if (remoteViews.getLayoutId() == R.layout.widget_base) {
            if (preferenceManager.getWithTime()) {
                preferenceManager.setWithTime(false);
            }
        } else {
            preferenceManager.setWithTime(false);
        }

        appWidgetManager.updateAppWidget(widgetID, remoteViews);
    }

    /**
     * Обновление всех виджетов
     *
     * @param intent намерение для обработки
     */
    private void handleUpdateAllWidget(final Intent intent) {
        // Works in two passes. The first pass picks the due widgets and redraws them; after a 2 s
        // pause, the second loads data for each due widget in list order.
        GMLog.send_i(LOG_TAG, "handleUpdateAllWidget");

        // минимальное время между загрузками данных
        long minUpdateTime = Math.max((getResources().getInteger(R.integer.interval_for_update_weather) * 1000),
                PreferencesManager.getInstance().getUpdatePeriod() * 60 * 1000); // в миллисекундах

        // принудительно обновить данные прогноза
        boolean forceLoadWeatherData = intent.getBooleanExtra(PARAM_FORCE_UPDATE_DATA, false);

        GMLog.send_i(LOG_TAG, "--------------------------------------------------");
        GMLog.send_i(LOG_TAG, "Предварительное обновление внешнего вида виджетов.");

        // идентификаторы виджетов, которые нужно обновить
        ArrayList<Integer> widgetsIDs = new ArrayList<>();

        for (int widgetID : PreferencesManager.getInstance().getWidgetIDs()) {
            GMLog.send_i(LOG_TAG, "Обновление внешнего вида виджета: %s", widgetID);

            WidgetPreferenceManager widgetPreferenceManager =
                    new WidgetPreferenceManager(getApplicationContext(), widgetID);
            // -1 означает текущее местоположение
            int locationID = widgetPreferenceManager.getWidgetLocationID();
            // A widget is due when the load is forced, its location has no stored data, its clock
            // flag is set, or its last successful stamp is at least minUpdateTime old. For
            // example, a stamp 1200000 ms old against a 900000 ms minimum is due.
            GMWeatherData locationWeatherData = PreferencesManager.getInstance().getLocationInfo(locationID);
            if (forceLoadWeatherData ||
                    locationWeatherData == null ||
                    widgetPreferenceManager.getWithTime() ||
                    // Пора обновлять данные
                    System.currentTimeMillis() - widgetPreferenceManager.getWidgetUpdateTime() >= minUpdateTime) {

                // Clock widgets are redrawn in state 0 and the others in state 1.
                if (widgetPreferenceManager.getWithTime()) {
                    updateWidgetView(widgetID, 0);
                } else {
                    updateWidgetView(widgetID, 1); // показываем, что идет загрузка
                }
                widgetsIDs.add(widgetID);
            } else {
                GMLog.send_i(LOG_TAG, "Пропуск обновления виджета");
            }
        }

        GMLog.send_i(LOG_TAG, "--------------------------------------------------");
        GMLog.send_i(LOG_TAG, "Основное обновление виджетов.");

        try {
            // The pause runs after all first-pass redraws, so state 1 stays on screen for at least
            // 2 s before any load starts.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
        }

        // Widgets that share a fixed location each call checkAndUpdateWeatherData. Once one has
        // downloaded, the later ones pass the freshness test unless that load failed.
        for (int widgetID : widgetsIDs) {
            WidgetPreferenceManager widgetPreferenceManager = new WidgetPreferenceManager(getApplicationContext(), widgetID);
            boolean result = checkAndUpdateWeatherData(widgetID, forceLoadWeatherData);
            if (result) {
                widgetPreferenceManager.setUpdateWidgetTime(System.currentTimeMillis());
                GMLog.send_i(LOG_TAG, "Виджет обновлен.");
            } else {
                // On failure, state 2 is drawn here, and non-clock widgets are drawn in state 2
                // again just below.
                updateWidgetView(widgetID, 2);
                GMLog.send_i(LOG_TAG, "Ошибка обновления.");
            }
            // Clock widgets end in state 0 and get no alarm. Other widgets end in state 2 and get
            // the delayed state-0 refresh.
            if (widgetPreferenceManager.getWithTime()) {
                updateWidgetView(widgetID, 0);
            } else {
                updateWidgetView(widgetID, 2);
                delayedUpdateWidget(widgetID);
            }
        }
        GMLog.send_i(LOG_TAG, "Конец полного обновления виджетов.");
        GMLog.send_i(LOG_TAG, "--------------------------------------------------");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so PreferencesManager.getInstance() must already
        // be usable here. Wrapping with its language code makes getResources return strings, such
        // as R.string.current_location, in the chosen language.
        super.attachBaseContext(CustomLocalContextWrapper.wrap(newBase, PreferencesManager.getInstance().getLanguageCode()));
    }
}

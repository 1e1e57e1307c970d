/*
 * Keeps a long-running foreground service that refreshes home-screen widgets and an optional
 * weather notification in the status bar in response to screen, clock, alarm and cell events.
 * onCreate registers a screen receiver, a clock receiver, a next-alarm content observer and a
 * cell-location listener, then sends a dummy tick through GMService and makes sure the service is
 * in the foreground. The screen receiver registers the clock receiver on screen on and unregisters
 * it on screen off, so minute ticks drive widget and weather updates only while the screen is lit.
 * updateNotification and the inForeground flag together decide whether the weather notification is
 * the foreground one or is posted through notify. onDestroy and onTaskRemoved both arrange for the
 * service to start again.
 */
package ru.privara.privara.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.ui.notifications.GMNotificationBuilder;
import ru.privara.privara.ui.widgets.PrivaraWidget;
import ru.privara.privara.ui.widgets.preference.WidgetPreferenceManager;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.gmutils.cell.CellUtils;

/**
 * Класс сервиса обработки событий, связанных с экраном.
 */

public class GMScreenStateService extends Service {

    private static final String LOG_TAG = "Privara.GMScreenStateService";
    /**
     * The only action onStartCommand acts on. refreshNotification sends it.
     */
    private static final String ACTION_UPDATE_NOTIFICATION = "update_notification";
    /**
     * Id of the weather notification, used both for startForeground and for notify. It is also the
     * request code of the restart PendingIntent. On O and later the widget-update notification
     * uses 222 instead.
     */
    private static final int NOTIFICATION_ID = 1;

    private OnTimeTickReceiver mTimeTickReceiver;
    private OnScreenStateReceiver mScreenStateReceiver;
    /**
     * Set only after updateNotification has made the weather notification the foreground one. It
     * decides between startForeground and notify, and whether onCreate still has to go foreground
     * with the fallback notification.
     */
    private boolean inForeground = false;
    private NextAlarmObserver mNextAlarmObserver;
    private PhoneStateListener mCellListener;

    /**
     * Kept as a field so the screen receiver can register mTimeTickReceiver again with the same
     * actions on each screen on.
     */
    private IntentFilter mClockFilter;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, so binding to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Static entry point for other components: it starts the service with the update action. On O
     * and later it uses startForegroundService, so the service must reach startForeground soon,
     * which onCreate does when this creates a new instance.
     */
    public static void refreshNotification(Context context) {
        GMLog.send_i(LOG_TAG, "refreshNotification");
        Intent intent = new Intent(context, GMScreenStateService.class);
        intent.setAction(ACTION_UPDATE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GMLog.send_i(LOG_TAG, "onDestroy");
        // Both receivers are unregistered in one try block. The tick receiver may already be
        // unregistered after a screen off, and then the exception skips only the log line, because
        // the screen receiver was unregistered first.
        try {
            unregisterReceiver(mScreenStateReceiver);
            unregisterReceiver(mTimeTickReceiver);
            GMLog.send_i(LOG_TAG, "Слушатель тика минуты остановлен в onDestroy.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mNextAlarmObserver != null) {
            getContentResolver().unregisterContentObserver(mNextAlarmObserver);
        }
        // LISTEN_NONE detaches the cell listener. The field stays null when the location
        // permission was missing.
        if (mCellListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mCellListener, PhoneStateListener.LISTEN_NONE);
        }

        // Starts the service again right after it is destroyed, so the system creates a fresh
        // instance that registers all listeners anew.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, GMScreenStateService.class));
        } else {
            startService(new Intent(this, GMScreenStateService.class));
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task. It schedules a one-shot restart 3000 ms of
        // elapsed time later through AlarmManager.
        GMLog.send_i(LOG_TAG, "onTaskRemoved");
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent;
        // From Android O on, the restart goes through a broadcast to PrivaraWidget instead of
        // starting the service directly. restartServiceIntent is used only below O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(getApplicationContext(), PrivaraWidget.class);
            intent.setAction("ru.privara.privara.action.RESTART_UNIQUE_ACTION");
            restartServicePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        } else {
            restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        // ELAPSED_REALTIME does not wake the device, so if the device is asleep the restart fires
        // at its next wake-up.
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 3000,
                restartServicePendingIntent);
    }

    @Override
    public void onCreate() {
        GMLog.send_i(LOG_TAG, "Create GMScreenStateService.");

        // Регистрация слушателя включения и выключения экрана
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts are delivered only to receivers registered at runtime.
        // USER_PRESENT is also received, but the receiver only logs it.
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        mScreenStateReceiver = new OnScreenStateReceiver();
        registerReceiver(mScreenStateReceiver, intentFilter);

        // Регистрация слушателя времени
        mClockFilter = new IntentFilter();
        // TIME_TICK also needs a runtime registration. GMService's own timer broadcast is added so
        // that its 60-second ticks and dummy ticks reach the same receiver as the system minute
        // tick.
        mClockFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        mClockFilter.addAction(Intent.ACTION_TIME_TICK);
        mClockFilter.addAction(Intent.ACTION_TIME_CHANGED);
        mClockFilter.addAction(Intent.ACTION_DATE_CHANGED);
        mClockFilter.addAction(GMService.BROADCAST_ACTION_TIMER_TICK);

        // ACTION_NEXT_ALARM_CLOCK_CHANGED exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mClockFilter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
        }
        mTimeTickReceiver = new OnTimeTickReceiver();
        registerReceiver(mTimeTickReceiver, mClockFilter);

        // Refreshes every widget once at startup. It passes true here, while the screen-on and
        // tick paths pass false.
        GMWidgetService.updateAllWidgets(this, true);

        // Слушатель будильника
        Uri NEXT_ALARM_FORMATTED_URI = Settings.System.getUriFor(Settings.System.NEXT_ALARM_FORMATTED);
        // The observer is created and registered only when the settings URI resolves to a value.
        if (NEXT_ALARM_FORMATTED_URI != null) {
            // A Handler created in onCreate is bound to the main thread, so onChange runs there.
            Handler handler = new Handler();
            mNextAlarmObserver = new NextAlarmObserver(handler, this);
            // true also reports changes to URIs below this one.
            getContentResolver().registerContentObserver(NEXT_ALARM_FORMATTED_URI, true, mNextAlarmObserver);
        }

        // Слушатель изменения соты
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Below M the permission is granted at install time. From M on it is checked at runtime,
        // and without it no cell listener is registered.
        boolean accessGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (accessGranted) {
            try {
                // The field is assigned while the argument is evaluated, so it is set even if
                // listen then throws.
                telephonyManager.listen(mCellListener = new PhoneStateListener() {
                    @Override
                    public void onCellLocationChanged(CellLocation location) {
                        CellUtils.sendCellInfo(getApplicationContext(), location, null, "cell changed");
                        super.onCellLocationChanged(location);
                    }
                }, PhoneStateListener.LISTEN_CELL_LOCATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Initializes the preferences singleton when getInstance returns null, because everything
        // below reads from it.
        if (PreferencesManager.getInstance() == null) {
            PreferencesManager.initialize(getApplicationContext());
        }

        // Показываем iconic уведомление
        if (PreferencesManager.getInstance().isEnableStatusBarNotification()) {
            // When enabled, this is usually where the service first goes foreground, using the
            // weather notification.
            updateNotification();
        }

        // Отсылка фиктивного тика минуты
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(GMService.ACTION_DUMMY_TIMER_TICK,
                null,
                this,
                GMService.class));
        } else {
            startService(new Intent(GMService.ACTION_DUMMY_TIMER_TICK,
                null,
                this,
                GMService.class));
        }

        // On O and later, a service started with startForegroundService must call startForeground
        // within a few seconds. When updateNotification already went foreground with the weather
        // notification, that one stays, and later updates use notify.
        if (!inForeground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            } else {
                // Below O the service goes foreground with an empty Notification under id 1.
                startForeground(1, new Notification());
            }
        }

        super.onCreate();
    }

    /**
     * Creates a silent channel with IMPORTANCE_NONE and puts the service in the foreground with
     * notification id 222. GMService builds the same channel id, and creating a channel that
     * already exists does not reset the settings the user has chosen.
     */
    private void startMyOwnForeground() {
        GMLog.send_i(LOG_TAG, "startMyOwnForeground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "privara_widgets_update_channel";
            String channelName = "Widgets updating service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.enableLights(false);
            chan.enableVibration(false);
            chan.setSound(null, null);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID );
            // On O and later the channel's settings, made silent above, govern sound, lights and
            // vibration, not these builder defaults.
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
            notificationBuilder.setVibrate(new long[]{0l});

            Notification notification = notificationBuilder.setContentTitle(channelName)
                    .setContentText("Requires for widgets updating")
                    .setSmallIcon(R.mipmap.ic_privara)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // Id 222 differs from NOTIFICATION_ID, so the weather notification under id 1 can be
            // posted as well.
            startForeground(222, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        GMLog.send_i(LOG_TAG, "onStartCommand");

        // A sticky restart calls onStartCommand with a null intent, which only gets logged here.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                GMLog.send_i(LOG_TAG, "onStartCommand: %s", ACTION_UPDATE_NOTIFICATION);
                switch (action) {
                    case ACTION_UPDATE_NOTIFICATION:
                        updateNotification();
                        break;
                }
            }
        }

        // START_STICKY lets the system recreate the service after killing it, and onCreate then
        // sets everything up again.
        return START_STICKY;
    }


    private class OnScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            GMLog.send_i(LOG_TAG, intent.getAction());
            // On screen on, the notification and widgets are refreshed and the tick receiver is
            // registered again. The dummy tick restarts GMService's timer, which stopped itself
            // while the screen was off.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Показываем iconic уведомление
                if (PreferencesManager.getInstance().isEnableStatusBarNotification()) {
                    updateNotification();
                }

                GMLog.send_i(LOG_TAG, "Обновляем виджеты.");
                GMWidgetService.updateAllWidgets(context, false);
                context.registerReceiver(mTimeTickReceiver, mClockFilter);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(GMService.ACTION_DUMMY_TIMER_TICK, null, context, GMService.class));
                } else {
                    startService(new Intent(GMService.ACTION_DUMMY_TIMER_TICK, null, context, GMService.class));
                }

            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                GMLog.send_i(LOG_TAG, "Останавливаем обновление виджетов.");
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // The catch keeps repeated screen-off events from crashing the service.
                try {
                    context.unregisterReceiver(mTimeTickReceiver);
                    GMLog.send_i(LOG_TAG, "Слушатель тика минуты остановлен");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives system minute ticks, GMService timer ticks, time, date, configuration and
     * alarm-clock changes. It acts only while the screen is on.
     */
    private class OnTimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GMLog.send_i(LOG_TAG, "Изменилась минута");
            // Обновлять только, если включен экран
            if (CommonUtils.isScreenOn(context)) {
                GMIntentService.startUpdateWeatherInfo(context);
                GMLog.send_i(LOG_TAG, "Экран включен. Обновляем виджеты.");
                GMWidgetService.updateAllWidgets(context, false);

                // Показываем iconic уведомление
                updateNotification();
            }
        }
    }

    /**
     * Watches the next-alarm setting and refreshes only those widgets that still exist and show
     * the time.
     */
    class NextAlarmObserver extends ContentObserver {
        final Context mContext;

        NextAlarmObserver(Handler handler, Context context) {
            super(handler);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {

            // Нужно обновить все виджеты с временем
            for (int widgetID: PreferencesManager.getInstance().getWidgetIDs()) {
                if (AppWidgetManager.getInstance(mContext).getAppWidgetInfo(widgetID) != null) {
                    WidgetPreferenceManager prefs = new WidgetPreferenceManager(getApplicationContext(), widgetID);
                    if (prefs.getWithTime()) {
                        GMWidgetService.updateWidget(mContext, widgetID);
                    }
                }
            }

            super.onChange(selfChange);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Asks to be notified of changes made through this observer as well.
            return true;
        }
    }

    /**
     * Shows or refreshes the weather notification for the chosen location, or removes it when the
     * preference is off. It also queues a weather download when the stored forecast is
     * stale.
     */
    private void updateNotification() {

        if (PreferencesManager.getInstance().isEnableStatusBarNotification()) {

            // -1 selects the last current-location forecast; any other value is a favourite
            // location id.
            int locationID = PreferencesManager.getInstance().getStatusBarNotificationLocationID();
            GMWeatherData weatherData;
            if (locationID == -1) {
                // Текущее местоположение
                weatherData = PreferencesManager.getInstance().getLastCurrentPoint();
            } else {
                // В избранных
                weatherData = PreferencesManager.getInstance().getLocationInfo(locationID);
            }

            // Показываем iconic уведомление
            GMNotificationBuilder builder = new GMNotificationBuilder(this);
            builder.setSmallStyle(0)
                    .setBackgroundColor(PreferencesManager.getInstance().getStatusbarNotificationBackgroundColor())
                    .setTextColor(PreferencesManager.getInstance().getStatusbarNotificationTextColor())
                    .setForecast(weatherData);
            Notification notification = builder.build();
            // When build returns null nothing is posted, yet the staleness check below still runs,
            // so a missing forecast leads to a download.
            if (notification != null) {
                if (inForeground) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, notification);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                    inForeground = true;
                }
            }

            // Обновляем прогноз, если необходимо
            long updatePeriodInMillis = getResources().getInteger(R.integer.interval_for_update_weather)*1000;
            long updatePeriodFromSettings = 1000 * 60 * PreferencesManager.getInstance().getUpdatePeriod();
            long needUpdateInterval = Math.max(updatePeriodInMillis, updatePeriodFromSettings);
            // A null forecast is always refreshed. abs also counts a load date far in the future,
            // such as one after a clock change, as stale.
            if (weatherData == null || Math.abs(System.currentTimeMillis() - weatherData.getLoadDate().getTime()) > needUpdateInterval) {
                if (locationID != -1) {
                    // Для избранного
                    GMIntentService.startUpdateLocationWeatherInfo(GMScreenStateService.this, locationID, false);
                } else {
                    // Для текущей локации
                    GMIntentService.startUpdateCurrentLocationWeather(GMScreenStateService.this);
                }
            }
        } else if (inForeground) {

            GMLog.send_i(LOG_TAG, "stopForeground");
            // Leaves the weather notification's foreground and removes it, as it was last posted
            // through notify under its own id. On O and later the service goes back to its own
            // foreground notification, which widget updates need. inForeground is reset so that
            // the next enabled update calls startForeground again.
            stopForeground(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            inForeground = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            }
        }
    }
}

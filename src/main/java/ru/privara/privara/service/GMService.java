/*
 * Runs a foreground service that broadcasts BROADCAST_ACTION_TIMER_TICK once a minute, aligned to
 * the start of the minute, while the screen is on, and stops itself at the first tick that finds
 * the screen off. GMScreenStateService's clock receiver handles these broadcasts and starts this
 * service again on screen on. onStartCommand also handles a dummy tick, which broadcasts once at
 * once, and a version check, which downloads a page on a background thread and broadcasts the
 * first dotted version number found in it. The service's context is wrapped with the language code
 * from PreferencesManager.
 */
package ru.privara.privara.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.gmlog.GMLog;

/**
 * Сервис тика минуты и проверки версии приложения.
 */
public class GMService extends Service {

    public static final String ACTION_CHECK_VERSION = "action_check_version";
    public static final String ACTION_DUMMY_TIMER_TICK = "action_dummy_timer_tick";

    public static final String BROADCAST_ACTION_TIMER_TICK = "ru.privara.privara.action.TIMER_TICK";
    public static final String BROADCAST_ACTION_NEW_VERSION = "ru.privara.privara.action.new_version";

    /**
     * Extra key for the found version string, which is null when the page holds no match.
     */
    public static final String PARAM_NEW_VERSION = "new_version";

    private final String LOG_TAG = "Privara.GMService";

    private Timer mTimer;

    public GMService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, so binding to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        GMLog.send_i(LOG_TAG, action != null ? action : "Start");

        // A null, empty or unknown action is only logged. Starting the service still starts the
        // timer through onCreate.
        if (action != null && !action.isEmpty()) {
            if (action.equals(GMService.ACTION_CHECK_VERSION)) {
                startCheckVersion();
            } else if (action.equals(GMService.ACTION_DUMMY_TIMER_TICK)) {
                sendBroadcast(new Intent(GMService.BROADCAST_ACTION_TIMER_TICK));
                GMLog.send_i(LOG_TAG, "Отсылка фиктивного тика.");
            }
        }

        // The system does not recreate the service after killing it; the dummy tick sent on screen
        // on brings it back.
        return START_NOT_STICKY;
    }

    private void startCheckVersion() {

        // The network call runs on its own thread, because network access on the main thread
        // throws NetworkOnMainThreadException.
        final Runnable checkVersionRunnable = new Runnable() {
            public void run() {
                GMLog.send_i(LOG_TAG, "startCheckVersion");
                try {
                    // The address comes from a system property, with a built-in default when the
                    // property is unset.
                    URL url = new URL(System.getProperty("privara.version.url", "https://www.weather-app.example/android_checkversion.html"));
                    HttpURLConnection httpsURLConnection = (HttpURLConnection) url.openConnection();
                    httpsURLConnection.setRequestMethod("GET");
                    httpsURLConnection.connect();
                    int responseCode = httpsURLConnection.getResponseCode();

                    // Any status other than 200 ends the check without sending a broadcast.
                    if (responseCode != 200) {
                        return;
                    }

                    InputStream inputStream = httpsURLConnection.getInputStream();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Copies the body one byte at a time until read returns -1. baos.toString then
                    // decodes it with the platform default charset.
                    int i = inputStream.read();
                    while (i != -1) {
                        baos.write(i);
                        i = inputStream.read();
                    }

                    String responseString = "" + baos.toString();

                    inputStream.close();
                    baos.close();

                    // Парсим ответ сервера
                    String newVersion = null;
                    // Takes the first three runs of digits joined by dots, e.g. "5.2.1" or
                    // "1.1.12". Without a match newVersion stays null, and the broadcast is still
                    // sent with a null extra.
                    Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+");
                    Matcher matcher = pattern.matcher(responseString);
                    if (matcher.find()) {
                        newVersion = matcher.group();
                    }
                    GMLog.send_i(LOG_TAG, "Версия приложения: :%s", newVersion);

                    Intent intent = new Intent(BROADCAST_ACTION_NEW_VERSION);
                    intent.putExtra(PARAM_NEW_VERSION, newVersion);
                    sendBroadcast(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Thread thread = new Thread(checkVersionRunnable);
        thread.start();
    }

    @Override
    public void onDestroy() {

        GMLog.send_i(LOG_TAG, "onDestroy()");

        // Stops GMLocationService together with this service.
        stopService(new Intent(getApplicationContext(), GMLocationService.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        // cancel stops further ticks, and purge drops the cancelled task from the timer queue.
        mTimer.cancel();
        mTimer.purge();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        GMLog.send_i(LOG_TAG, "onCreate()");

        // Вызов функции установки таймера
        setupTimer();

        // The service goes foreground in onCreate, because on O and later it is started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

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
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
            notificationBuilder.setVibrate(new long[]{0l});

            Notification notification = notificationBuilder.setContentTitle(channelName)
                    .setContentText("Requires for widgets updating")
                    .setSmallIcon(R.mipmap.ic_privara)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(222, notification);
        }
    }

    /**
     * Функция установки таймера, который каждые 60 секунд вызывает
     * событие BROADCAST_ACTION_TIMER_TICK, если экран включен,
     * иначе останавливает сервис
     */
    private void setupTimer() {
        // Текущее время
        final Calendar current_time = Calendar.getInstance();

        // Время, когда необходимо запустить таймер
        Calendar start_time = Calendar.getInstance();

        start_time.set(Calendar.MILLISECOND, 0);
        start_time.set(Calendar.SECOND, 0);
        // Calendar is lenient, so minute 59 plus one rolls over to minute 0 of the next hour.
        start_time.set(Calendar.MINUTE, current_time.get(Calendar.MINUTE) + 1);

        final TimerTask mTimerTask = new TimerTask() {

            @Override
            public void run() {

                // Обновлять только, если включен экран
                if (CommonUtils.isScreenOn(getApplicationContext())) {
                    GMLog.send_i(LOG_TAG, "Send BROADCAST_ACTION_TIMER_TICK");
                    sendBroadcast(new Intent(GMService.BROADCAST_ACTION_TIMER_TICK));
                } else {
                    // Сервис нам больше не нужен.
                    // Его снова запустит GMScreenStateService при включении экрана.
                    GMLog.send_i(LOG_TAG, "Остановка сервиса, т.к. экран выключен");
                    stopSelf();
                }
            }
        };

        // Таймер ставим на начало минуты
        mTimer = new Timer();
        // Example: at 10:15:42.300 the start time becomes 10:16:00.000, so the delay is 17,700 ms
        // and later ticks follow every 60,000 ms.
        long delay = start_time.getTime().getTime() - current_time.getTime().getTime();

        // Только при установке меньше 60 секунд до старта
        if (delay < 0 || delay > 60000) {
            // A delay outside 0 to 60 s, for example after a clock change between the two
            // getInstance calls, makes the first tick fire at once.
            delay = 0;
        }

        // Время 1 цикла
        int cycle_time = 60000;
        // Timer.schedule with a period uses fixed delay, so a late run shifts all later ticks
        // after it.
        mTimer.schedule(mTimerTask, delay, cycle_time);

    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so the preferences singleton must already be
        // initialized when the service is created.
        super.attachBaseContext(
                CustomLocalContextWrapper.wrap(base,
                        PreferencesManager.getInstance().getLanguageCode()));
    }
}

/*
 * Foreground service that finds the device location once per start command and broadcasts each
 * provider's outcome within the app package. The static entry points check permissions and start
 * the service with an action; onStartCommand cancels any running request and then either begins a
 * search or stops. The search takes a fresh, accurate cached fix if there is one; otherwise it
 * listens to the network provider with a timeout, then to GPS with a longer timeout. Manager,
 * listener, handler, both timeout runnables and the GPS flag are shared by these callbacks. The
 * service stops itself once GPS delivers, times out, is disabled or is not wanted.
 */
package ru.privara.privara.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import ru.privara.privara.R;
import ru.privara.privara.ui.widgets.PrivaraWidget;
import ru.privara.gmlog.GMLog;
import ru.privara.gmutils.cell.CellUtils;

public class GMLocationService extends Service {

    public GMLocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private static final String LOG_TAG = "Privara." + GMLocationService.class.getSimpleName();
    private static final String ACTION_STOP_SEARCHING_LOCATION = "ru.privara.privara.action_stop_searching_location";
    private static final String ACTION_FIND_LOCATION = "ru.privara.privara.action_find_location";
    private static final String BROADCAST_ACTION_FOUND_CURRENT_LOCATION = "ru.privara.privara.action.found_current_location";
    /**
     * Public because the result receiver reads these two extras from the broadcast.
     */
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_TYPE_LOCATION = "type_location";
    private static final String PARAM_USE_GPS = "use_gps";

    /**
     * Cached fixes older than 300 seconds are ignored by isCorrectTimeLocation.
     */
    private static final int COUNT_SECOND_FOR_UPDATE_LOCATION = 5 * 60;

    private final int DELAY_NETWORK_FIND_LOCATION = 5;  // время опроса (в сек) провайдера по определение позиции через интернет.
    private final int DELAY_GPS_FIND_LOCATION = 60;  // время опроса (в сек) GPS по определение позиции

    /**
     * Compared against Location.getAccuracy, which is in metres, and a cached fix must be strictly
     * below 3000.
     */
    private final int LOCATION_ACCURACY = 3 * 1000; // погрешность измерений

    private LocationListener mLocationListener;
    private Handler mHandler;
    private Runnable mEndNetworkSearch;
    private Runnable mEndGPSSearch;
    private LocationManager mLocationManager;

    /**
     * Overwritten from the intent extra on every find command.
     */
    private boolean mUseGPS = true;

    @Override
    public void onCreate() {
        GMLog.send_i(LOG_TAG, "onCreate");
        super.onCreate();
        // A service launched with startForegroundService on O+ must call startForeground soon
        // after starting, so this happens in onCreate before any command is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        GMLog.send_i(LOG_TAG, "startMyOwnForeground");

        String NOTIFICATION_CHANNEL_ID = "privara_widgets_update_channel";
        String channelName = "Widgets updating service";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            chan.enableLights(false);
            chan.enableVibration(false);
            chan.setSound(null, null);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS).setVibrate(new long[]{0});
            Notification notification = notificationBuilder.setContentTitle(channelName)
                    .setContentText("Requires for widgets updating")
                    .setSmallIcon(R.mipmap.ic_privara)
                    .setPriority(NotificationManager.IMPORTANCE_NONE)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            // Id 222 is used on O+, while older versions use id 1 with an empty notification.
            startForeground(222, notification);
        }
    }

    public static void findCurrentLocation(Context context, boolean use_gps){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are required here; if either is missing, nothing is started.
            // getLastKnownLocation below gives up only when both are missing.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                GMLog.send_i(LOG_TAG, "Геолокация запрещена!");
                return;
            }
        }
        Intent intent = new Intent(context, GMLocationService.class);
        intent.setAction(ACTION_FIND_LOCATION);
        intent.putExtra(PARAM_USE_GPS, use_gps);
        // On O+ background apps cannot simply start services, so the foreground variant is used;
        // onCreate then meets its startForeground requirement.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

    /**
     * Stopping is also sent as a start command, so the teardown runs in onStartCommand; with a
     * permission missing, no stop command is sent.
     */
    public static void stopSearchingLocation(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                   != PackageManager.PERMISSION_GRANTED ||
                       context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                           != PackageManager.PERMISSION_GRANTED) {
               GMLog.send_i(LOG_TAG, "Геолокация запрещена!");
               return;
           }
        }


        Intent intent = new Intent(context, GMLocationService.class);
        intent.setAction(ACTION_STOP_SEARCHING_LOCATION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        GMLog.send_i(LOG_TAG, "StartCommand: %s", action);

        // Any listener and timeout from an earlier start are detached first, so a new command
        // replaces the running location request.
        stopLocationRequest();

        switch (action) {
            case ACTION_FIND_LOCATION: {
                // Defaults to true when the caller did not put the extra.
                mUseGPS = intent.getBooleanExtra(PARAM_USE_GPS, true);

                findCurrentLocation();
                break;
            }
            case ACTION_STOP_SEARCHING_LOCATION: {
                // stopSelf leads to onDestroy, which calls stopLocationRequest again on state that
                // is already cleared.
                stopSelf();
                break;
            }
        }
        // START_NOT_STICKY means a killed service is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Detaches the location listener and the pending search timeouts, if any.
     */
    private void stopLocationRequest() {
        if (mLocationListener!= null) {
            try {
                // mLocationManager is set together with mLocationListener in findCurrentLocation,
                // so it is non-null whenever the listener is.
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (mHandler != null) {
            // A null token removes every pending runnable, so both the network and GPS timeouts
            // are cancelled.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        GMLog.send_i(LOG_TAG, "onDestroy");

        stopLocationRequest();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the ongoing notification.
            stopForeground(true);
        }

        super.onDestroy();
    }

    private void findCurrentLocation(){
        // A new listener and handler are made for each search; Handler() binds to the current
        // thread's looper, the main thread in onStartCommand, so listener callbacks and timeouts
        // run in order on one thread.
        mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        mLocationListener = new MyLocationListener();
        mHandler = new Handler();

        // если включен GPS - возьмем значение из кеша
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                Location gpsCache = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A fresh GPS fix under the accuracy limit ends the search at once, skipping the
                // network phase.
                if (gpsCache != null && isCorrectTimeLocation(gpsCache) &&
                        gpsCache.hasAccuracy() && gpsCache.getAccuracy() < LOCATION_ACCURACY) {
                    GMLog.send_i(LOG_TAG, "Using first cached gps location");
                    sendLocation(gpsCache, gpsCache.getProvider());

                    stopSelf();
                    return;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // если включен провайдер по определению позиции через интернет - запустим поиск
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            startFindNetworkLocation();
        } else {
            // если нет провайдера по определению позиции через интернет - запустим поиск по GPS
            startFindGPSLocation();
        }
    }

    private void startFindNetworkLocation(){
        Location locationCache = null;

        try {
            locationCache = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // A usable network cache is broadcast right away, and GPS still runs to try for a better
        // fix.
        if (locationCache != null && isCorrectTimeLocation(locationCache) &&
                locationCache.hasAccuracy() && locationCache.getAccuracy() < LOCATION_ACCURACY) {

            GMLog.send_i(LOG_TAG, "Using cached network location: %s", locationCache.toString());
            sendLocation(locationCache, locationCache.getProvider());

            // после получения данных от сети запускаем GPS
            startFindGPSLocation();
        } else {
            try {
                // Zero minimum time and distance ask for every update; the first one arrives in
                // MyLocationListener and removes the listener.
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0,
                        0,
                        mLocationListener,
                        mHandler.getLooper());
            } catch (SecurityException e) {
                e.printStackTrace();
                // The search ends here with no timeout scheduled and no stopSelf.
                return;
            }

            // если не удается получить ответ от сервера определения позиции в течении заданного времени -
            // переходим к определению позиции через GPS
            mEndNetworkSearch = new Runnable() {
                @Override
                public void run() {
                    try {
                        mLocationManager.removeUpdates(mLocationListener);   // останавливаем опрос провайдера по определению позиции

                        // отмечаем, что провайдер не дал никаких данных
                        sendLocation(null, LocationManager.NETWORK_PROVIDER);

                        startFindGPSLocation();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            };

            // 5 seconds times 1000 gives 5000 ms.
            mHandler.postDelayed(mEndNetworkSearch, DELAY_NETWORK_FIND_LOCATION * 1000);
        }
    }

    private void startFindGPSLocation() throws SecurityException {
        // если ЩПС не включен - отправим сообщение, что он не дал никаких данных и прекратим поиск
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            sendLocation(null, LocationManager.GPS_PROVIDER);
            stopSelf();
            return;
        }

        // если есть кеш - используем его
        Location locationCache = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (locationCache != null && isCorrectTimeLocation(locationCache) &&
                locationCache.hasAccuracy() && locationCache.getAccuracy() < LOCATION_ACCURACY) {

            GMLog.send_i(LOG_TAG, "Using cached gps location");
            sendLocation(locationCache, locationCache.getProvider());
            stopSelf();

            return;
        }

        //*** Проверяем необходимость использования GPS ***
        // если нет необходимости в GPS - отправим сообщение, что он не дал никаких данных, и прекратим поиск
        if (!mUseGPS) {
            sendLocation(null, LocationManager.GPS_PROVIDER);
            stopSelf();
            return;
        }

        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                0,
                0,
                mLocationListener,
                mHandler.getLooper());

        mEndGPSSearch = new Runnable() {
            @Override
            public void run() {
                try {
                    mLocationManager.removeUpdates(mLocationListener); // останавливаем опрос GPS по определению позиции
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // отмечаем, что провайдер не дал никаких данных
                sendLocation(null, LocationManager.GPS_PROVIDER);

                // завершаем службу
                stopSelf();
            }
        };

        // 60 seconds gives 60000 ms; a GPS fix before then cancels this in MyLocationListener.
        mHandler.postDelayed(mEndGPSSearch, DELAY_GPS_FIND_LOCATION * 1000);
    }

    private void sendLocation(Location location, String typeLocation){
        Intent intent = new Intent(BROADCAST_ACTION_FOUND_CURRENT_LOCATION);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM_TYPE_LOCATION, typeLocation);
        // Only a real fix triggers the widget update and the cell info report; a null location
        // sends just the provider name.
        if (location != null) {
            intent.putExtra(PARAM_LOCATION, location);
            GMLog.send_i(LOG_TAG, "sendLocation accuracy = %s", location.getAccuracy());
            PrivaraWidget.updateWidgetsWithAutoLocation(getApplicationContext());
            CellUtils.sendCellInfo(getApplicationContext(), location, "detect location");
        }

        sendBroadcast(intent);
    }

    /**
     * The first fix from the active provider stops listening and cancels that provider's timeout;
     * a network fix moves on to the GPS phase and any other fix ends the service.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            GMLog.send_i(LOG_TAG, "Координаты: %s", location.toString());
            sendLocation(location, location.getProvider());

            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // Any provider other than network, in practice GPS, is treated as the final result.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                mHandler.removeCallbacks(mEndNetworkSearch);
                startFindGPSLocation();
            } else {
                mHandler.removeCallbacks(mEndGPSSearch);
                stopSelf();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }

    /**
     * True when the fix is less than 300 seconds away from now in either direction. Integer
     * division truncates, so 299999 ms gives 299 and passes, while 300000 ms gives 300 and fails.
     */
    public static boolean isCorrectTimeLocation(Location location){
        if (location == null) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        long locationTime = location.getTime();
        long deltaTime = Math.abs(currentTime - locationTime);

        return (deltaTime / 1000) < COUNT_SECOND_FOR_UPDATE_LOCATION;
    }

    /**
     * Reads both providers' cached fixes without starting the service, and returns null only when
     * both permissions are missing.
     */
    static Location getLastKnownLocation(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                return null;
            }
        }

        LocationManager mLocationManager = (LocationManager) context.
                getSystemService(Context.LOCATION_SERVICE);

        Location locationNetwork = null;
        try {
            locationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Location locationGPS = null;

        try {
            locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // если данные от GPS отсутствуют или устарели
        // - возьмем данные по положении, предоставившие интернет провайдером
        if (!isCorrectTimeLocation(locationGPS)) {
            if (locationNetwork != null){
                if (locationNetwork.getAccuracy() > 3000.0F) {
                    GMLog.send_i(LOG_TAG, "getLastKnownLocation (network) accuracy too low = %s", locationNetwork.getAccuracy());
                    return null;
                } else {
                    GMLog.send_i(LOG_TAG, "getLastKnownLocation (network) accuracy = %s", locationNetwork.getAccuracy());
                    return locationNetwork;
                }
            } else {
                return null;
            }
        } else {
            if (locationGPS.getAccuracy() > 3000.0F) {
                GMLog.send_i(LOG_TAG, "getLastKnownLocation (gps) accuracy too low = %s", locationGPS.getAccuracy());
                return null;
            } else {
                GMLog.send_i(LOG_TAG, "getLastKnownLocation (gps) accuracy = %s", locationGPS.getAccuracy());
                return locationGPS;
            }
        }
    }
}

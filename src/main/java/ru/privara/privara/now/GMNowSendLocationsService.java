/*
 * Sends the device's last known position to the forecast server only when it has moved since the
 * last stored point. The GPS fix is used when GMLocationService.isLocationValid accepts it,
 * otherwise the network fix. It is compared with the location stored under "now_last_location"
 * after both are rounded by GMUtils.roundCoordinate, and a changed point is posted through
 * GMNowHttpPostService with the user, coordinates, language and units. The reply comes back to
 * GMNowResponseHandler, which has no branch for send_location, so it ends there.
 */
package ru.privara.privara.now;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;

import ru.privara.privara.GMSettings;
import ru.privara.privara.GMUtils;
import ru.privara.privara.service.GMLocationService;

public class GMNowSendLocationsService extends IntentService {
    private final String logTag = "Privara.GMNowSendLocationsService";

    public GMNowSendLocationsService() {
        super("GMNowSendLocationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service stops and disconnects only when both permissions are denied; coarse alone
        // passes the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                GMNowUtils.onDisconnected(this);
                return;
            }
        }

        LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Получаем последние известные локации от провайдеров
        Location lastLocationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The GPS fix needs fine location; with coarse alone there is none.
        Location lastLocationGPS = null;
        // With coarse permission only, the GPS lookup can throw SecurityException; catching it
        // leaves the GPS fix null.
        try {
            lastLocationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        Location mLocation = lastLocationGPS;
        // The network fix replaces an invalid GPS one even if it is null too, in which case
        // nothing is sent or stored.
        if (GMLocationService.isLocationValid(mLocation) == false) {
            mLocation = lastLocationNetwork;
        }

        Location mLastSendLocation = GMSettings.instance.getLocation("now_last_location");

        // Example: if rounding gives the same latitude and the same longitude for both points,
        // nothing is sent and the stored point stays as it was, so later runs keep comparing
        // against the last point actually recorded.
        if (mLocation != null) {
            // отправка новой точки только если координаты не совпадают с предыдущей;
            // если это первая локация, которую тут определяем - то, понятно, предыдущей нет
            if (mLastSendLocation == null ||
                    GMUtils.roundCoordinate(mLocation.getLatitude()) != GMUtils.roundCoordinate(mLastSendLocation.getLatitude()) ||
                    GMUtils.roundCoordinate(mLocation.getLongitude()) != GMUtils.roundCoordinate(mLastSendLocation.getLongitude())) {

                Context appContext = getApplicationContext();

                Bundle extras = null;
                Intent httpPostServiceIntent = null;

                String user = intent.getStringExtra("user");

                // A blank or missing user skips the post, but the point is still stored as the
                // last location after this block.
                if (user != null && user.trim().isEmpty() == false && mLocation != null) {
                    extras = new Bundle();

                    HashMap<String, String> connectParams = new HashMap<String, String>();
                    connectParams.put("user", user);
                    // Coordinates are sent as decimal strings with a dot separator.
                    connectParams.put("lat", String.valueOf(mLocation.getLatitude()).replace(",", "."));
                    connectParams.put("lng", String.valueOf(mLocation.getLongitude()).replace(",", "."));
                    // Language and units come from the global settings, so the server can format
                    // the forecast it returns.
                    connectParams.put("lang", GMSettings.instance.language);
                    connectParams.put("wind", String.valueOf(GMSettings.instance.windUnit));
                    connectParams.put("temp", String.valueOf(GMSettings.instance.temperatureUnit));

                    extras.putSerializable("params", connectParams);

                    httpPostServiceIntent = new Intent(appContext, GMNowHttpPostService.class);
                    httpPostServiceIntent.putExtras(extras);
                    // The URL doubles as the "method" extra that GMNowHttpPostService posts to and
                    // then echoes in its broadcast.
                    httpPostServiceIntent.putExtra("method", "https://now.forecast.example/send_location");

                    appContext.startService(httpPostServiceIntent);
                }


                //сохраняем послекднюю локаци
                GMSettings.instance.putLocation("now_last_location", mLocation);
            }
        }

    }
}

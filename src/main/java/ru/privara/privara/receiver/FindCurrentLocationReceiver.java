/*
 * Handles the broadcast that GMLocationService sends for each provider result. It saves any
 * location it carries as the current location in preferences. It then starts the nearby-city
 * update with the new location, the location stored before this call, and the provider name.
 */
package ru.privara.privara.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.service.GMLocationService;
import ru.privara.gmlog.GMLog;

public class FindCurrentLocationReceiver extends BroadcastReceiver {
    public FindCurrentLocationReceiver() {
    }

    private final String LOG_TAG = "FindCurrentLocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GMLog.send_i(LOG_TAG, "Получены координаты текущего местоположения.");

        // The provider name is always set, but the location extra is present only when that
        // provider produced a fix, so locCurrent may be null.
        String type_location = intent.getStringExtra(GMLocationService.PARAM_TYPE_LOCATION);
        Location locCurrent = intent.getParcelableExtra(GMLocationService.PARAM_LOCATION);

        // Read before the write below, so this holds the previously stored location and the nearby
        // update can compare old and new.
        Location locClosestCity = PreferencesManager.getInstance().getCurrentLocation();
        GMLog.send_i(LOG_TAG, (locCurrent == null) ? "Location = null":locCurrent.toString());
        if (locCurrent != null) {
            PreferencesManager.getInstance().writeCurrentLocation(locCurrent);
        }

        /*
         * Запуск сервиса для поиска городов в окружении
         */
        GMIntentService.startUpdateNearbyLocation(context, locCurrent, locClosestCity, type_location);
    }
}

/*
 * Prepares shared application state once per process start. The preferences singleton is
 * initialized first because every later step reads or writes through it; then the weather store is
 * checked and the analytics tracker is started. If the stored last-launch version differs from
 * 1.1.12, the image cache directory is cleared, and only if that succeeds is the upgrade reported.
 * The method then sets imageWidth by integer-dividing screen width by the histogram item count, so
 * 1080 / 7 gives 154.
 */
package ru.privara;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmlog.GMLog;

/**
 * Глобальный класс приложения
 */
public class PrivaraApplication extends Application {

    /** Имя класса в целях логирования */
    static private final String LOG_TAG = "Privara.PrivaraApplication";

    /** Ширина изображения в списке прогноза (плановая, по размеру экрана) */
    public int imageWidth;

    @Override
    public void onCreate() {
        super.onCreate();

        GMLog.send_i( LOG_TAG, "onCreate");

        // первая активация менеджера настроек
        PreferencesManager.initialize(getApplicationContext());

        // проверим целостность базы данных с погодой
        PreferencesManager.getInstance().checkCorrectWeatherBase();

        // Обеспечиваем работу Google Analytics
        GMGoogleAnalytics.getInstance().initializeTracker(
                "UA-00000000-0",this);

        // Определяемся, не изменилась ли версия и как
        String prevAppVersion = PreferencesManager.getInstance().getPrevLaunchAppVersion();
        // A stored "1.1.10" leads to a cache clear and the label "From_1.1.10"; an empty stored
        // value is treated as a new install and labelled "New".
        if ("1.1.12".equals(prevAppVersion) == false) {
            if (GMImageCache.getInstance(this).clearImageDirectory(this))
            {
                GMGoogleAnalytics.getInstance().sendGAUserAction(
                        getResources().getString(R.string.Category_AppVersion),
                        "1.1.12",
                        prevAppVersion.isEmpty() ? "New" :
                                ("From_" + prevAppVersion));
                // The version is saved only after a successful clear, so a failed clear leaves the
                // old value and the clear is retried on the next launch.
                PreferencesManager.getInstance().writePrevLaunchAppVersion("1.1.12");

                // Если это новая установка, то проверим, была ли уже установлена "lite"-версия
                if (prevAppVersion.isEmpty()) {
                    // On a new install only, reports Yes or No depending on whether the other
                    // client package is present.
                    GMGoogleAnalytics.getInstance().sendGAUserAction(
                            getResources().getString(R.string.Category_AppVersion),
                            getString(R.string.Action_LiteInstalled),
                            CommonUtils.isPackageInstalled("com.privara.client", this)
                                    ? getString(R.string.Label_Yes) : getString(R.string.Label_No) );
                }
            }
        }

        // плановая ширина элемента гистограммы в прогнозе
        imageWidth = CommonUtils.getScreenWidth(this) / getResources().getInteger(R.integer.count_item_in_histogram);

        if (PreferencesManager.getInstance().isFirstStart()) {
            // The size gets one decimal in the default locale, so 5.47 becomes "5.5", or "5,5" in
            // comma-decimal locales.
            GMGoogleAnalytics.getInstance().sendGAUserAction(
                    getResources().getString(R.string.Category_DeviceModel),
                    getResources().getString(R.string.Action_DeviceScreenSize),
                    String.format(Locale.getDefault(),"%.1f", CommonUtils.getDisplaySize(this)) );
        }

        // Saved location is cleared only when both coarse and fine permissions are missing; below
        // API 23 this block is skipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            PreferencesManager.getInstance().writeCurrentLocation(null);
            PreferencesManager.getInstance().writeLastCurrentPoint(null);
        }
    }

}

/*
 * Builds a context whose resources use a chosen language, and reads the primary locale back out of
 * a configuration. wrap sets the process default locale, writes the locale into the resources'
 * current configuration through the setter for the running API level, then derives a configuration
 * context on API 17+ or updates the existing resources in place on older versions, and returns the
 * result inside this wrapper. getLocal reads the first entry of the locale list on Android N+ and
 * the single legacy field below that.
 */
package ru.privara.privara.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class CustomLocalContextWrapper extends ContextWrapper {
    public CustomLocalContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = new Locale(language);
        // Locale.setDefault is process-wide, so formatting anywhere in the app that relies on the
        // default locale follows the chosen language from here on.
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setSystemLocale(config, locale);
        } else {
            setSystemLocaleLegacy(config, locale);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // On API 17+ the returned context is a new one built from the edited configuration;
            // older versions have no such call, so the resources are updated directly.
            context = context.createConfigurationContext(config);
        }
        else{
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }

        return new CustomLocalContextWrapper(context);
    }

    public static Locale getLocal(Configuration config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getSystemLocale(config);
        } else {
            return getSystemLocaleLegacy(config);
        }
    }

    @SuppressWarnings("deprecation")
    private static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getSystemLocale(Configuration config){
        // From N onward a configuration holds a ranked list of locales, and index 0 is the one
        // resources resolve against first.
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    private static void setSystemLocaleLegacy(Configuration config, Locale locale){
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void setSystemLocale(Configuration config, Locale locale){
        config.setLocale(locale);
    }
}

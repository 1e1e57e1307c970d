/*
 * Base app-widget provider for every widget size variant. The update and enable callbacks start
 * GMScreenStateService, delete clears each widget's stored settings, and onReceive sends the app's
 * broadcasts to refresh logic. Widgets are tracked in PreferencesManager's widget ID list. Each
 * widget's settings live in a WidgetPreferenceManager keyed by its ID, where location ID -1 marks
 * a widget that follows the current location. Redraws go through GMWidgetService.updateWidget and
 * updateViewWidget. Samsung resize broadcasts are turned into standard option bundles and passed
 * to onAppWidgetOptionsChanged.
 */
package ru.privara.privara.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;

import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.widgets.preference.WidgetPreferenceManager;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;

public class PrivaraWidget extends AppWidgetProvider {
    private static final String LOG_TAG = "Privara.PrivaraWidget";

    public static final String ARG_WIDGET_ID = "widgetID";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        GMLog.send_i(LOG_TAG, "onUpdate: %s", Arrays.toString(appWidgetIds));
        // onUpdate builds no views itself. It only starts GMScreenStateService, using
        // startForegroundService from API 26 (O) and startService on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, GMScreenStateService.class));
        } else {
            context.startService(new Intent(context, GMScreenStateService.class));
        }
    }

    @Override
    public void onEnabled(Context context) {
        GMLog.send_i(LOG_TAG, "onEnabled");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, GMScreenStateService.class));
        } else {
            context.startService(new Intent(context, GMScreenStateService.class));
        }
    }

    @Override
    public void onDisabled(Context context) {
        GMLog.send_i(LOG_TAG, "onDisabled");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        GMLog.send_i(LOG_TAG, "onDeleted: %s", Arrays.toString(appWidgetIds));
        // getClass returns the runtime subclass, so inFour is true only for the four 4x3 variants.
        // The flag picks the widget name sent to analytics.
        boolean inFour = false;
        String widgetClassName = this.getClass().getName();
        if (widgetClassName.equals(PrivaraWidget4x3.class.getName()) ||
                widgetClassName.equals(PrivaraWidget4x3Resizable.class.getName()) ||
                widgetClassName.equals(PrivaraWidget4x3Ext.class.getName()) ||
                widgetClassName.equals(PrivaraWidget4x3ExtResizable.class.getName())) {
            inFour = true;
        }

        for (int widgetID : appWidgetIds) {
            // Removing the ID from the global list keeps the update loops below from visiting a
            // deleted widget.
            PreferencesManager.getInstance().deleteWidgetID(widgetID);
            WidgetPreferenceManager preferenceManager = new WidgetPreferenceManager(context, widgetID);

            // The view type is read before clearSettings, because once the settings are cleared it
            // can no longer be used for the analytics label.
            int type = preferenceManager.getWidgetViewType();
            preferenceManager.clearSettings();

            GMGoogleAnalytics.getInstance().sendGAUserAction(context.getResources().getString(R.string.Category_Widget),
                    context.getResources().getString(R.string.Action_DeleteWidget),
                    WidgetBuilder.getWidgetName(type, inFour));
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        GMLog.send_i(LOG_TAG, "onRestored");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        GMLog.send_i(LOG_TAG, action);
        // A missing locationID extra defaults to -1, and the refresh is forced.
        if (action.equalsIgnoreCase("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED")) {
            int locationID = intent.getIntExtra("locationID", -1);
            GMLog.send_i(LOG_TAG, "Обновление виджета после обновления данных в приложении.");
            updateWidgets(context, locationID, true);
        } else if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            handleResize(context, intent);
        } else if (action.equalsIgnoreCase("ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER")) {
            GMLog.send_i(LOG_TAG, "Обновление виджетов после обновления текущего местоположения %s", intent.getComponent().getClassName());
            // Lists the widget IDs of the provider named in the intent's component. Of these, only
            // widgets that are in the global list and follow the current location (-1) are
            // refreshed, without forcing.
            final int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(intent.getComponent());
            for (int widgetID : allWidgetIds) {
                GMLog.send_i(LOG_TAG, "widgetID = %s", widgetID);
                if (PreferencesManager.getInstance().getWidgetIDs().contains(widgetID)) {
                    WidgetPreferenceManager preferenceManager = new WidgetPreferenceManager(context, widgetID);
                    if (preferenceManager.getWidgetLocationID() == -1) {
                        GMLog.send_i(LOG_TAG, "Обновление виджета: %s", widgetID);
                        GMWidgetService.updateWidget(context, widgetID, false);
                    }
                }
            }
        } else if (action.equalsIgnoreCase("ru.privara.privara.action.SOME_UNIQUE_ACTION")) {
            GMLog.send_i(LOG_TAG, "from GMWidgetService - Обновление виджета: %s", "SOME_UNIQUE_ACTION");
        } else if (action.equalsIgnoreCase("ru.privara.privara.action.RESTART_UNIQUE_ACTION")) {
            GMLog.send_i(LOG_TAG, "from GMWidgetService - Обновление виджета: %s", "SOME_UNIQUE_ACTION");
        }
    }

    private void handleResize(Context context, Intent intent) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final Bundle options = getOptions(context, intent);
        final int widget_id = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        // An empty bundle means getOptions rejected the extras, and then no options callback is
        // made.
        if (!options.isEmpty()) {
            onAppWidgetOptionsChanged(context, appWidgetManager, widget_id, options);
        }
    }

    private Bundle getOptions(Context context, Intent intent) {
        final Bundle options = new Bundle();
        final int widget_id = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        // Each grid cell counts as 74. For example, spans of 4 by 3 give a width of 296 and a
        // height of 222, and min and max get the same value.
        final int pixels_per_col = 74;
        final int widgetSpanX = intent.getIntExtra("widgetspanx", -1);
        final int widgetSpanY = intent.getIntExtra("widgetspany", -1);
        // All three extras must be positive. A missing ID falls back to INVALID_APPWIDGET_ID (0)
        // and missing spans fall back to -1, so either leaves the bundle empty.
        if (widget_id > 0 && widgetSpanX > 0 && widgetSpanY > 0) {
            GMLog.send_i(LOG_TAG, "Установка размеров виджета.");
            final int height = widgetSpanY * pixels_per_col;
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
            final int width = widgetSpanX * pixels_per_col;
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        }
        return options;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        GMLog.send_i(LOG_TAG, "onAppWidgetOptionsChanged: %s", String.valueOf(appWidgetId));
        // Any size change causes a view rebuild through updateViewWidget.
        GMWidgetService.updateViewWidget(context, appWidgetId);
    }

    /**
     * Widgets pinned to locationID are refreshed when locationID is not -1. Widgets that follow
     * the current location are refreshed when the last saved current point has that location ID,
     * or when no current point has been saved. Example: with locationID 5, a widget pinned to 5
     * updates, a widget at -1 whose last point is 5 updates, and a widget pinned to 7 is skipped.
     */
    private static void updateWidgets(Context context, int locationID, boolean force) {
        for (int widgetID : PreferencesManager.getInstance().getWidgetIDs()) {
            WidgetPreferenceManager preferenceManager = new WidgetPreferenceManager(context, widgetID);
            int widgetLocationID = preferenceManager.getWidgetLocationID();
            if (widgetLocationID == locationID && locationID != -1) {
                GMLog.send_i(LOG_TAG, "Обновление виджета: %s; locationID = %s", widgetID, locationID);
                GMWidgetService.updateWidget(context, widgetID, force);
            } else if (widgetLocationID == -1) {
                GMWeatherData weatherData = PreferencesManager.getInstance().getLastCurrentPoint();
                if (weatherData != null) {
                    if (weatherData.getLocationID() == locationID) {
                        GMLog.send_i(LOG_TAG, "Обновление виджета(-1): %s; locationID = %s", widgetID, locationID);
                        GMWidgetService.updateWidget(context, widgetID, force);
                    }
                } else {
                    GMWidgetService.updateWidget(context, widgetID, force);
                }
            }
        }
    }

    /**
     * Force-refreshes every tracked widget that follows the current location. Widgets pinned to a
     * fixed location are skipped.
     */
    public static void updateWidgetsWithAutoLocation(Context context) {
        for (int widgetID : PreferencesManager.getInstance().getWidgetIDs()) {
            GMLog.send_i(LOG_TAG, "Обновление виджета после определения текущего местоположения: %s", widgetID);
            WidgetPreferenceManager preferenceManager = new WidgetPreferenceManager(context, widgetID);
            if (preferenceManager.getWidgetLocationID() == -1) {
                GMWidgetService.updateWidget(context, widgetID, true);
            }
        }
    }
}

package ru.privara;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric keeps the placed widgets per context, while a device has one widget host for the app:
 * every context gets the application's AppWidgetManager (registered in robolectric.properties).
 */
@Implements(AppWidgetManager.class)
public class ShadowOneWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected static AppWidgetManager getInstance(Context context) {
        return (AppWidgetManager) RuntimeEnvironment.getApplication().getSystemService(Context.APPWIDGET_SERVICE);
    }
}

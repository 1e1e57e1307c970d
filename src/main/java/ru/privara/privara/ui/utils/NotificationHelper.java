/*
 * Builds and posts the persistent notification that Android 8.0 and later need for a foreground
 * service. The channel is registered first, then a notification on that channel is built, and a
 * tap on it opens the system settings for that channel. There is no shared state, so each call
 * rebuilds everything.
 */
package ru.privara.privara.ui.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import ru.privara.privara.R;
import ru.privara.gmlog.GMLog;

public class NotificationHelper {
    private static final String LOG_TAG = "Privara.NotificationHelper";

    /**
     * On API 26+ creates a silent notification channel and puts the service into the foreground;
     * tapping the notification opens the channel's system settings.
     */
    public static void startMyOwnForeground(Service service, Context context) {
        GMLog.send_i(LOG_TAG, "startMyOwnForeground");
        // Below API 26 nothing happens at all: no channel, no notification, and the service is
        // never promoted to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same id ties three things together: the channel that is registered, the builder,
            // and the settings intent extra. If it changes in one place it must change in all
            // three.
            final String channelId = "privara_widgets_update_channel";
            NotificationChannel chan = new NotificationChannel(
                    channelId,
                    service.getString(R.string.service_notification_channel_title),
                    NotificationManager.IMPORTANCE_NONE);
            chan.enableLights(false);
            chan.enableVibration(false);
            chan.setSound(null, null);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel must exist before the notification that names it is built and posted.
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, channelId);
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
            notificationBuilder.setVibrate(new long[]{0});

            Intent notificationIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            notificationIntent.putExtra(Settings.EXTRA_CHANNEL_ID, chan.getId());
            TaskStackBuilder taskBuilder = TaskStackBuilder.create(service);
            taskBuilder.addNextIntentWithParentStack(notificationIntent);
            // Android 12 and later need FLAG_IMMUTABLE. With FLAG_UPDATE_CURRENT, a repeat call
            // with request code 0 reuses the pending intent and replaces its extras.
            PendingIntent pendingIntent = taskBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder
                    .setContentTitle(service.getString(R.string.service_notification_title))
                    .setContentText(service.getString(R.string.service_notification_text))
                    .setSmallIcon(R.mipmap.ic_privara)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent);

            Notification notification = notificationBuilder.build();
            // The id must be nonzero. Calling again with the same id replaces the visible
            // notification instead of adding a second one.
            service.startForeground(222, notification);
        }
    }
}

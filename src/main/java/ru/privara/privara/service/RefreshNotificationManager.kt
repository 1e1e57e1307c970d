/*
 * Keeps the status bar weather notification in step with the settings. When it is enabled, it
 * posts a notification for the chosen location or the last current point. It then makes sure
 * background updating is scheduled, and it asks for fresh data when the stored forecast is older
 * than the refresh interval. When it is disabled, it removes the notification.
 */
package ru.privara.privara.service

import android.app.NotificationManager
import android.content.Context

import ru.privara.privara.PreferencesManager
import ru.privara.privara.R
import ru.privara.privara.service.weather_periodic_update.PeriodicWeatherUpdatingStarter
import ru.privara.privara.ui.notifications.GMNotificationBuilder
import ru.privara.gmnetworking.GMWeatherData
import kotlin.math.abs
import kotlin.math.max

object RefreshNotificationManager {

	/**
	 * Posting and cancelling use the same ID, so each post replaces the previous notification and
	 * cancel removes it.
	 */
	private const val NOTIFICATION_ID = 1

	@JvmStatic
	fun updateNotification(context: Context) {
		if (PreferencesManager.getInstance().isEnableStatusBarNotification) {
			val statusBarNotificationLocationID = PreferencesManager.getInstance().statusBarNotificationLocationID
			// A value of -1 selects the last current-location point; any other value is a saved
			// location ID. A null forecast is still passed to the builder.
			val currentForecast: GMWeatherData? = if (statusBarNotificationLocationID == -1) {
				PreferencesManager.getInstance().lastCurrentPoint
			} else {
				PreferencesManager.getInstance().getLocationInfo(statusBarNotificationLocationID)
			}
			val builder = GMNotificationBuilder(context)
			builder
				.setSmallStyle(0)
				.setBackgroundColor(PreferencesManager.getInstance().statusbarNotificationBackgroundColor)
				.setTextColor(PreferencesManager.getInstance().statusbarNotificationTextColor)

			builder.setForecast(currentForecast)

			val currentNotification = builder.build()
			// build may return null; then nothing is posted, but the scheduling and refresh steps
			// below still run.
			if (currentNotification != null) {
				val ns = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				ns.notify(NOTIFICATION_ID, currentNotification)
			}

			PeriodicWeatherUpdatingStarter.startBackgroundUpdatingIfNotYet(context)

			// Takes the larger of the resource value read as seconds and the update period read as
			// minutes, in milliseconds; for example, 600 and 15 give max(600000, 900000) = 900000.
			val interval: Long = max(
				context.resources.getInteger(R.integer.interval_for_update_weather) * 1000,
				PreferencesManager.getInstance().updatePeriod * 60 * 1000
			).toLong()
			// Because of abs, a load date up to one interval in the future also counts as fresh.
			// Fresh data ends the call with no refresh request.
			if (currentForecast != null && abs(System.currentTimeMillis() - currentForecast.loadDate.time) <= interval) {
				return
			}
			if (statusBarNotificationLocationID != -1) {
				GMIntentService.startUpdateLocationWeatherInfo(context, statusBarNotificationLocationID, false)
			} else {
				GMIntentService.startUpdateCurrentLocationWeather(context)
			}
		} else {
			val ns = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			ns.cancel(NOTIFICATION_ID)
		}
	}
}

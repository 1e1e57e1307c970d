/*
 * Runs one update tick while the screen is on: it starts a weather update, then redraws the
 * widgets and the status bar notification.
 */
package ru.privara.privara.service.weather_periodic_update

import android.content.Context

import ru.privara.privara.PreferencesManager
import ru.privara.privara.common.CommonUtils
import ru.privara.privara.service.GMIntentService
import ru.privara.privara.service.GMWidgetService
import ru.privara.privara.service.RefreshNotificationManager
import ru.privara.gmlog.GMLog

object UpdatingWeatherInfoWork {
	private const val TAG = "UpdatingWeatherInfoWork"

	@JvmStatic
	fun run(context: Context){
		// Makes sure an instance exists before RefreshNotificationManager reads settings through
		// getInstance.
		if (PreferencesManager.getInstance() == null)
			PreferencesManager.initialize(context)

		// With the screen off, the tick does nothing.
		if (CommonUtils.isScreenOn(context)) {
			GMIntentService.startUpdateWeatherInfo(context)
			GMLog.send_i(TAG, "Экран включен. Обновляем виджеты.")
			GMWidgetService.updateAllWidgets(context, false)
			RefreshNotificationManager.updateNotification(context)
		}
	}
}

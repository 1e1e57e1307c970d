/*
 * Gathers three ways of refreshing weather on a schedule: a foreground timer that runs
 * UpdatingWeatherInfoWork, a background worker, and an alarm timer tied to
 * WeatherUpdateTimeReceiver. Each start has a matching cancel, and cancelAll stops all three.
 */
package ru.privara.privara.service.weather_periodic_update

import android.app.AlarmManager
import android.content.Context
import android.os.Build

import ru.privara.privara.service.weather_periodic_update.alarm_updating.AlarmTimer
import ru.privara.privara.service.weather_periodic_update.alarm_updating.WeatherUpdateTimeReceiver
import ru.privara.privara.service.weather_periodic_update.background_updating.PeriodicWeatherRefreshWorker
import ru.privara.privara.service.weather_periodic_update.foreground_updating.ForegroundTimer

object PeriodicWeatherUpdatingStarter {

	@JvmStatic
	fun startForegroundUpdating(context: Context){
		ForegroundTimer.start {
			UpdatingWeatherInfoWork.run(context)
		}
	}

	@JvmStatic
	fun cancelForegroundUpdating(){
		ForegroundTimer.cancel()
	}

	@JvmStatic
	fun startBackgroundUpdating(context: Context){
		PeriodicWeatherRefreshWorker.start(context)
	}

	@JvmStatic
	fun startBackgroundUpdatingIfNotYet(context: Context){
		// RefreshNotificationManager calls this on every notification update, so repeated calls
		// reach here.
		PeriodicWeatherRefreshWorker.startIfNotYet(context)
	}

	@JvmStatic
	fun cancelBackgroundUpdating(context: Context){
		PeriodicWeatherRefreshWorker.cancel(context)
	}

	@JvmStatic
	fun startAlarmUpdating(context: Context){
		// From Android 12, scheduling exact alarms needs permission. Without it, no alarm is set
		// and no error is raised.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			if (alarmManager.canScheduleExactAlarms())
				AlarmTimer.startTimer(context, WeatherUpdateTimeReceiver::class.java)
		}
		else
			AlarmTimer.startTimer(context, WeatherUpdateTimeReceiver::class.java)
	}

	@JvmStatic
	fun cancelAlarmUpdating(context: Context){
		AlarmTimer.cancelTimer(context, WeatherUpdateTimeReceiver::class.java)
	}

	/**
	 * Cancels foreground, background and alarm updating in that order; none of the steps depends
	 * on another.
	 */
	@JvmStatic
	fun cancelAll(context: Context){
		cancelForegroundUpdating()
		cancelBackgroundUpdating(context)
		cancelAlarmUpdating(context)
	}
}

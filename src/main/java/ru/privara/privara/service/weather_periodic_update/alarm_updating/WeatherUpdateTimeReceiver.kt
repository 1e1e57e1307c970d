package ru.privara.privara.service.weather_periodic_update.alarm_updating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.privara.privara.service.weather_periodic_update.TimerUtils
import ru.privara.privara.service.weather_periodic_update.UpdatingWeatherInfoWork

/**
 * Runs the weather update on each alarm and sets the alarm for the next minute.
 */
class WeatherUpdateTimeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UpdatingWeatherInfoWork.run(context)
        AlarmTimer.setAlarm(context, TimerUtils.calculateNextMinute(), WeatherUpdateTimeReceiver::class.java)
    }
}

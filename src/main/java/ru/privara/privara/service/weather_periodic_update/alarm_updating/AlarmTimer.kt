/*
 * Schedules and cancels a one-shot exact wake-up alarm that broadcasts to a given receiver class.
 * startTimer cancels any pending alarm, delivers one broadcast to the receiver right away, and
 * then sets a new alarm at TimerUtils.calculateNextMinute(). cancelTimer and setAlarm build the
 * same intent with request code 0, so their pending intents match and cancel removes the alarm
 * that setAlarm set.
 */
package ru.privara.privara.service.weather_periodic_update.alarm_updating

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlin.jvm.JvmStatic

import ru.privara.privara.service.weather_periodic_update.TimerUtils

object AlarmTimer {
    @JvmStatic
    fun<T : BroadcastReceiver> startTimer(context: Context, receiverClass: Class<T>) {
        // Cancelling first leaves at most one pending alarm for each receiver class.
        cancelTimer(context, receiverClass)

        context.sendBroadcast(
            Intent(
                context,
                receiverClass
            )
        )

        setAlarm(context, TimerUtils.calculateNextMinute(), receiverClass)
    }

    @JvmStatic
    fun<T : BroadcastReceiver> cancelTimer(context: Context, receiverClass: Class<T>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, receiverClass)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        alarmManager.cancel(pendingIntent)
    }

    fun<T : BroadcastReceiver> setAlarm(context: Context, timeInMillis: Long, receiverClass: Class<T>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, receiverClass)

        // This alarm fires once, and nothing in this object sets it again.
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            timeInMillis,
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        )
    }
}

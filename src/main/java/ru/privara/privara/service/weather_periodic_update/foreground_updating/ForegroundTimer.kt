/*
 * Repeats one action on the main thread every five minutes while started, using messages with the
 * key HANDLER_KEY.
 */
package ru.privara.privara.service.weather_periodic_update.foreground_updating

import android.os.Handler
import android.os.Looper
import android.os.Message

import kotlin.jvm.JvmStatic

import ru.privara.privara.service.weather_periodic_update.TimerUtils

/**
 * Timer that repeatedly runs an action through a handler on the main looper.
 */

object ForegroundTimer {
    private const val HANDLER_KEY = 42
    private const val REPEAT_TIMEOUT_IN_MILLIS = 1000 * 60 * 5L // 5 min

    private var action: () -> Unit = {}

    private var handler: Handler? = null

    init {
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                action.invoke()
                // The two calculateCurrentMinute calls cancel out when both return the same value
                // X: X + 300000 - X gives a delay of 300000 ms.
                handler?.sendEmptyMessageDelayed(
                    HANDLER_KEY,
                    TimerUtils.calculateCurrentMinute() + REPEAT_TIMEOUT_IN_MILLIS - TimerUtils.calculateCurrentMinute()
                )
            }
        }
    }

    @JvmStatic
    fun start(action: () -> Unit) {
        // Removing pending messages first keeps a single chain of repeats, so calling start twice
        // does not double the rate.
        cancel()
        ForegroundTimer.action = action
        handler?.sendEmptyMessage(HANDLER_KEY)
    }

    @JvmStatic
    fun cancel() {
        // The stored action is kept, but it does not run again until start is called.
        handler?.removeMessages(HANDLER_KEY)
    }
}

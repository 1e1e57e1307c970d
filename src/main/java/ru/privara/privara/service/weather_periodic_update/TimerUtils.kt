/*
 * Returns timestamps aligned to a minute. Only the seconds are zeroed, so the milliseconds carry
 * over.
 */
package ru.privara.privara.service.weather_periodic_update

import java.util.Calendar

object TimerUtils {
	@JvmStatic
	fun calculateNextMinute(): Long {
		val calendar = Calendar.getInstance()
		calendar.set(Calendar.SECOND, 0)
		// For example, 12:34:56.789 becomes 12:35:00.789.
		calendar.add(Calendar.MINUTE, 1)

		return calendar.timeInMillis
	}

	@JvmStatic
	fun calculateCurrentMinute(): Long {
		val calendar = Calendar.getInstance()
		calendar.set(Calendar.SECOND, 0)

		return calendar.timeInMillis
	}
}

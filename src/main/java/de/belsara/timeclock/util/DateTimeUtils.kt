package de.belsara.timeclock.util

import java.util.Calendar

/**
 * Gives Calendar bounds of a month; endOfMonth starts from startOfMonth and moves to the actual
 * last day, so February 2024 ends on the 29th.
 */
object DateTimeUtils {

    /**
     * First day of the month (1-12) at 00:00:00.000.
     */
    fun startOfMonth(month: Int, year: Int): Calendar =
        Calendar.getInstance().apply {
            // Without clear() the current time of day would remain; set takes month - 1 because
            // Calendar counts months from 0.
            clear()
            set(year, month - 1, 1)
        }

    /**
     * Last day of the month (1-12) at 23:59:59.999.
     */
    fun endOfMonth(month: Int, year: Int): Calendar =
        startOfMonth(month, year).apply {
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
}

/*
 * Compares by year and day-of-year, so two times a minute apart across midnight count as different
 * days.
 */
package com.elmevex.royalq.util

import java.util.Calendar

/**
 * Day comparisons of epoch milliseconds in the device's time zone.
 */
object TimeUtil {

    fun isSameDate(time1: Long, time2: Long): Boolean {
        val c1 = Calendar.getInstance().apply { timeInMillis = time1 }
        val c2 = Calendar.getInstance().apply { timeInMillis = time2 }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Compares against the clock at the moment of the call.
     */
    fun isToday(time: Long): Boolean = isSameDate(time, System.currentTimeMillis())
}

/*
 * Calendar helpers that give the number of days in a month, either from a year and month or from a
 * millisecond timestamp.
 */
package com.netease.nim.uikit.business.search

import java.util.Calendar
import java.util.Date

object LunarUtils {
    /**
     * 获取某月的天数
     *
     * @param year  年
     * @param month 月
     */
    fun getDayCount(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        // month is zero-based, as Calendar uses it. Setting day 1, adding a month and subtracting
        // a day lands on the last day; for month 1 in a leap year that is March 1 back to February
        // 29, giving 29.
        calendar[year, month] = 1
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar[Calendar.DAY_OF_MONTH]
    }

    fun getDayCount(time: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.time = Date(time)
        // The timestamp is epoch milliseconds read in the default time zone, and the result is the
        // length of the month containing it.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}

/*
 * Date helpers used by the search screens to format media length and to compare timestamps with
 * the current moment. Each check builds java.util.Calendar instances in the default time zone and
 * locale. One calendar is taken at call time and the other is set from the given millisecond
 * value, and then calendar fields are compared.
 */
package com.netease.nim.uikit.business.search

import java.util.Calendar
import java.util.Date

object TimeUtils {

    /**
     * 获取音频或视频文件的长度
     *
     * @param duration 获取时长单位为毫秒
     *
     * @return mm:ss
     */
    fun convertDuration(duration: Long): String {
        // Minutes wrap at 60 below, so only the minute and second parts are shown: 125000 ms gives
        // minute 2 and second 5, formatted as "02:05".
        var minute = (duration / 1000 / 60).toInt()
        var second = (duration / 1000 % 60).toInt()
        minute %= 60
        return String.format("%02d:%02d", minute, second)
    }

    /**
     * 判断是否是同一个月
     */
    fun isSameYearAndMonth(date1: Date, date2: Date): Boolean {
        val cal1 = Calendar.getInstance()
        val cal2 = Calendar.getInstance()
        cal1.time = date1
        cal2.time = date2
        val yearSame = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
        val monthSame = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
        return yearSame && monthSame
    }

    /**
     * 判断是否是本月
     */
    fun isThisMonth(time: Long): Boolean {
        val c1 = Calendar.getInstance()
        val c2 = Calendar.getInstance()
        c2.time = Date(time)
        val yearSame = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
        val monthSame = c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
        return yearSame && monthSame
    }

    /**
     * 判断是否是本周
     */
    fun isThisWeek(time: Long): Boolean {
        val c1 = Calendar.getInstance()
        val c2 = Calendar.getInstance()
        c2.time = Date(time)
        // Each calendar is moved back to the first day of its week, and the year and day-of-year
        // of those two week starts are compared. The added 7 keeps the remainder non-negative:
        // with Monday (2) as first day, a Sunday (1) gives (1-2+7)%7 = 6 days back.
        c1.add(Calendar.DAY_OF_MONTH, -((c1.get(Calendar.DAY_OF_WEEK) - c1.firstDayOfWeek + 7) % 7))
        c2.add(Calendar.DAY_OF_MONTH, -((c2.get(Calendar.DAY_OF_WEEK) - c2.firstDayOfWeek + 7) % 7))
        val yearSame = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
        // The week start follows the default locale's first day of week, so the same instant can
        // fall in different weeks depending on locale.
        val weekSame = c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
        return yearSame && weekSame
    }

    /**
     * 判断是否是今天
     */
    fun isToday(time: Long): Boolean {
        val c1 = Calendar.getInstance()
        val c2 = Calendar.getInstance()
        c2.time = Date(time)
        val yearSame = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
        val daySame = c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
        return yearSame && daySame
    }

    /**
     * 判断是否在当前时间之后
     */
    fun isAfterToday(time: Long): Boolean {
        val c1 = Calendar.getInstance()
        val c2 = Calendar.getInstance()
        c2.time = Date(time)
        // Compares with the exact current instant, not the end of the day, so only a timestamp
        // strictly later than the call returns true.
        return c2.after(c1)
    }

}

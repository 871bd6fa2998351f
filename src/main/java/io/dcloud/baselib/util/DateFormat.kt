/*
 * Formats millisecond timestamps as GMT+8 strings through one shared, lazily created
 * SimpleDateFormat, which each call sets to the given pattern before formatting.
 */
package io.dcloud.baselib.util

import java.text.SimpleDateFormat
import java.util.TimeZone

class DateFormat private constructor() {
    private var sdf: SimpleDateFormat? = null

    fun format(timeStamp: Long, pattern: String): String {
        if (sdf == null) {
            sdf = SimpleDateFormat(pattern)
        } else {
            sdf!!.applyPattern(pattern)
        }
        sdf!!.setTimeZone(TimeZone.getTimeZone("GMT+8:00"))
        return sdf!!.format(timeStamp)
    }

    companion object {
        /**
         * The getter creates the instance on first read, so the !! in getInstance never meets
         * null.
         */
        private var mInstance: DateFormat? = null // 单例
            get() {// 单例
                if (field == null) {
                    field = DateFormat()
                }
                return field
            }

        @Synchronized
        fun getInstance(): DateFormat {
            return mInstance!!
        }
    }
}

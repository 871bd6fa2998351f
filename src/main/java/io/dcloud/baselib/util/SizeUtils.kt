/*
 * Converts with the system display density and adds 0.5 to round: 10 dp at density 2.75 gives 28
 * px.
 */
package io.dcloud.baselib.util

import android.content.res.Resources

object SizeUtils {
    fun dp2px(dpValue: Float): Int = (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun px2dp(pxValue: Int): Int = (pxValue / Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

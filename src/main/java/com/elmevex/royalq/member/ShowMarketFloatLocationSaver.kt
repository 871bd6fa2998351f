/*
 * Records where the market float view sits on screen, as a side and an x offset from that side,
 * and saves it as JSON under sp_float_location.
 */
package com.elmevex.royalq.member

import android.view.Gravity
import android.view.View
import com.google.gson.Gson
import com.elmevex.royalq.module.FloatLocationBean
import io.dcloud.baselib.util.SPUtils

class ShowMarketFloatLocationSaver(private val service: FloatMarketWindowService) : (View) -> Unit {
    override fun invoke(it: View) {
        val arr = IntArray(2)
        it.getLocationOnScreen(arr)
        val w = it.measuredWidth
        // END is chosen when the left edge is past (screenWidth − w) / 2. For example, with
        // screenWidth 1080 and w 200, any left edge above 440 counts as END.
        val gravity = if (arr[0] > (service.screenWidth - w) / 2) Gravity.END else Gravity.START
        val x =
            if (gravity == Gravity.START) arr[0] else if (arr[0] + w > service.screenWidth) -20 else arr[0] + w - service.screenWidth
        val y = arr[1] - service.statusBarHeight
        val bean = FloatLocationBean(gravity, x, y)
        val json = Gson().toJson(bean)
        SPUtils.getInstance().put("sp_float_location", json)
    }
}

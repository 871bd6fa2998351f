/*
 * When the float view is released, this snaps it to the left or right edge and gives the logo the
 * matching background. It moves the TAG_MARKET float through EasyFloat and saves the new side,
 * offset and height under sp_float_location.
 */
package com.elmevex.royalq.member

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
import com.lzf.easyfloat.EasyFloat
import com.elmevex.royalq.R
import com.elmevex.royalq.module.FloatLocationBean
import io.dcloud.baselib.util.SPUtils

class WeltFloatPositioner(private val service: FloatMarketWindowService, private val initGravity: Int, private val marketViewWidth: Int, private val initOffsetX: Int) : (View) -> Unit {
    override fun invoke(it: View) {

        // Sides are judged by the logo's screen x, not the whole view's. Any x above 10 pixels
        // counts as the right side.
        val image = it.findViewById<ImageView>(R.id.iv_float_logo)
        val loc = IntArray(2)
        image.getLocationOnScreen(loc)

        //判断左右边
        if (loc[0] > 10) {
            image.setBackgroundResource(R.drawable.bg_float_welt_right)
        } else {
            image.setBackgroundResource(R.drawable.bg_float_welt_left)
        }

        //小悬浮球位置
        val gravity = if (loc[0] > 10) Gravity.END else Gravity.START  //中心点左右

        //上下
        val y = loc[1] - service.statusBarHeight

        //自动吸附在边上
        val x = if (gravity == initGravity) {
            // On the starting side, the original offset initOffsetX is restored. For example, on
            // the right with screenWidth 1080, marketViewWidth 300 and initOffsetX 0, x = 780.
            if (loc[0] > 10) service.screenWidth - marketViewWidth + initOffsetX else initOffsetX   //中心点左右
        } else {
            // On the other side, the view is inset 20 pixels from the edge. For example, on the
            // right with screenWidth 1080 and width 300, x = 760.
            if (loc[0] > 10) service.screenWidth - marketViewWidth - 20 else 20
        }

        EasyFloat.updateFloat("TAG_MARKET", x, y)  //小悬浮球动态改变位置

        // The saved x is an offset from the chosen side (initOffsetX, −20 or 20), not the absolute
        // x passed to updateFloat.
        val bean = FloatLocationBean(
            gravity,
            if (gravity == initGravity) initOffsetX else if (loc[0] > 10) -20 else 20,
            y
        )
        val json = Gson().toJson(bean)
        SPUtils.getInstance().put("sp_float_location", json)

    }
}

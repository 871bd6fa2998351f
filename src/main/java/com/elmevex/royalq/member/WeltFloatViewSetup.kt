/*
 * Resets the float logo's background to bg_float_welt on every touch event, whatever the event's
 * action is.
 */
package com.elmevex.royalq.member

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.elmevex.royalq.R

/**行情统一控制小悬浮球
 */

object WeltFloatViewSetup : (View, MotionEvent) -> Unit {

    override fun invoke(view: View, event: MotionEvent) {
        view.findViewById<ImageView>(R.id.iv_float_logo)
            .setBackgroundResource(R.drawable.bg_float_welt)   //背景图片修改
    }
}

package com.elmevex.royalq.util

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.max

/**
 * Pages away from the centre shrink (scale, for a ViewPager showing its neighbours) and/or fade
 * (alpha, for fragment pages), as chosen by setType.
 */
class ScaleAlphaPageTransformer : ViewPager2.PageTransformer {
    private var scale = true
    private var alpha = true

    fun setType(transformerToViewPager: Boolean, transformerToFragment: Boolean) {
        scale = transformerToViewPager
        alpha = transformerToFragment
    }

    override fun transformPage(page: View, position: Float) {
        val offset = abs(position).coerceAtMost(1f)
        if (scale) {
            val s = max(MIN_SCALE, 1 - (1 - MIN_SCALE) * offset)
            page.scaleX = s
            page.scaleY = s
        }
        if (alpha) {
            page.alpha = max(MIN_ALPHA, 1 - (1 - MIN_ALPHA) * offset)
        }
    }

    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.5f
    }
}

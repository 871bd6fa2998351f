/*
 * Keeps the page dots in ll_indicator in step with the ViewPager2. On each page change it disables
 * the first pageList.size children, then enables the child at the selected position.
 */
package com.elmevex.royalq.home

import android.widget.LinearLayout

import androidx.viewpager2.widget.ViewPager2

import com.elmevex.royalq.R

import java.util.ArrayList

class PageIndicatorListener(private val pageList: ArrayList<ArrayList<String>>, private val fragment: SymbolFragment) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        var pageSize: Int = pageList.size
        if (pageSize > 0) {
            var i = 0
            while (i < pageSize) {
                // The view is looked up again on each pass. If there is no view, or fewer dots
                // than pages, the safe calls skip those steps.
                fragment.view?.findViewById<LinearLayout>(R.id.ll_indicator)?.getChildAt(i)?.isEnabled = false
                i++
            }
        }
        // If position has no matching child, no dot is enabled.
        fragment.view?.findViewById<LinearLayout>(R.id.ll_indicator)?.getChildAt(position)?.isEnabled = true
    }
}

/*
 * A ViewPager that treats an IllegalArgumentException during touch interception as no
 * interception.
 */
package com.netease.nim.uikit.business.search

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

// ViewPager that swallows IllegalArgumentException thrown while intercepting touch events
class HackyViewPager : ViewPager {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        try {
            return super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // Returning false leaves the event to the child views, so the gesture goes on instead
            // of crashing.
            return false
        }
    }
}

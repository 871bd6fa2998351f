/*
 * Passes each scroll change to at most one listener and gives it only the new top offset in
 * pixels.
 */
package com.elmevex.royalq.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/**
 * A NestedScrollView that reports its vertical scroll position to a listener.
 */
class LNestedScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NestedScrollView(context, attrs) {

    private var listener: OnScrollListener? = null

    fun setOnScrollListener(listener: OnScrollListener?) {
        this.listener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Runs after super on every scroll change, not only at the ends, with t as the new
        // vertical offset.
        listener?.onOverScrolled(t)
    }

    interface OnScrollListener {
        fun onOverScrolled(scrollY: Int)
    }
}

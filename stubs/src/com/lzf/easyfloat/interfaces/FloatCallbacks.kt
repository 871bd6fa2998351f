// Stand-in for EasyFloat (com.lzf.easyfloat): drag callbacks of a float window, given its root view.
package com.lzf.easyfloat.interfaces

import android.view.MotionEvent
import android.view.View

class FloatCallbacks {
    internal var dragAction: ((View, MotionEvent) -> Unit)? = null
    internal var dragEndAction: ((View) -> Unit)? = null

    inner class Builder {
        fun drag(action: (View, MotionEvent) -> Unit) { dragAction = action }
        fun dragEnd(action: (View) -> Unit) { dragEndAction = action }
    }
}

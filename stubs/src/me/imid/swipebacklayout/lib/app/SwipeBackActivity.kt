// Stand-in for SwipeBackLayout (me.imid.swipebacklayout): an AppCompatActivity whose content can be
// dragged right from the left edge; let go past a third of the width, the activity finishes.
package me.imid.swipebacklayout.lib.app

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

open class SwipeBackActivity : AppCompatActivity() {
    private var swipeBackEnabled = true

    fun setSwipeBackEnable(enable: Boolean) {
        swipeBackEnabled = enable
    }

    /**
     * Only the content view moves and the window stays opaque, so nothing shows beneath it while
     * dragging. The library makes the window background transparent, and its
     * setEdgeTrackingEnabled can also track the right and bottom edges.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val decor = window.decorView as ViewGroup
        val content = decor.getChildAt(0) ?: return
        decor.removeView(content)
        decor.addView(SwipeBackLayout(this).apply { addView(content) })
    }

    private inner class SwipeBackLayout(private val activity: Activity) : FrameLayout(activity) {
        private val edge = 24 * resources.displayMetrics.density
        private val slop = ViewConfiguration.get(activity).scaledTouchSlop
        private var downX = -1f
        private var dragging = false

        private fun track(ev: MotionEvent) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = if (swipeBackEnabled && ev.x < edge) ev.x else -1f
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> if (downX >= 0 && ev.x - downX > slop) dragging = true
            }
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            track(ev)
            return dragging
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            track(ev)
            val content = getChildAt(0) ?: return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> return downX >= 0
                MotionEvent.ACTION_MOVE -> if (dragging) content.translationX = (ev.x - downX).coerceAtLeast(0f)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging && content.translationX > width / 3f) {
                        content.animate().translationX(width.toFloat()).withEndAction {
                            activity.finish()
                            activity.overridePendingTransition(0, 0)
                        }
                    } else {
                        content.animate().translationX(0f)
                    }
                    downX = -1f
                    dragging = false
                }
            }
            return true
        }
    }
}

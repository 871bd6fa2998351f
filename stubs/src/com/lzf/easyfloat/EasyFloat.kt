// Stand-in for EasyFloat (com.lzf.easyfloat): float windows, each a layout added to the
// WindowManager as an overlay, found by tag, draggable, optionally snapping to a side edge.
package com.lzf.easyfloat

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.FloatCallbacks
import kotlin.math.hypot

class EasyFloat {
    companion object {
        private const val DEFAULT_TAG = "default"
        private val windows = HashMap<String, Builder>()

        @JvmStatic fun with(context: Context) = Builder(context)

        /** The layout view of the float window with this tag, null when none is shown. */
        @JvmStatic fun getFloatView(tag: String? = null): View? = windows[tag ?: DEFAULT_TAG]?.layoutView

        /** Removes the window; [force] is accepted for callers (there is no exit animation). */
        @JvmStatic fun dismiss(tag: String? = null, force: Boolean = false) {
            windows.remove(tag ?: DEFAULT_TAG)?.remove()
        }

        @JvmStatic fun hide(tag: String? = null) { windows[tag ?: DEFAULT_TAG]?.root?.visibility = View.GONE }

        @JvmStatic fun show(tag: String? = null) { windows[tag ?: DEFAULT_TAG]?.root?.visibility = View.VISIBLE }

        @JvmStatic fun dragEnable(dragEnable: Boolean, tag: String? = null) {
            windows[tag ?: DEFAULT_TAG]?.dragEnable = dragEnable
        }

        /** Moves the window to screen position x, y (below the status bar). */
        @JvmStatic fun updateFloat(tag: String? = null, x: Int, y: Int) {
            windows[tag ?: DEFAULT_TAG]?.moveTo(x, y)
        }
    }

    class Builder(context: Context) {
        private val context = context.applicationContext
        private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        private var tag = DEFAULT_TAG
        private var gravity = Gravity.START or Gravity.TOP
        private var offsetX = 0
        private var offsetY = 0
        private var sidePattern = SidePattern.DEFAULT
        private var immersionStatusBar = false
        private var layoutId = 0
        private var invokeView: ((View) -> Unit)? = null
        private val callbacks = FloatCallbacks()
        internal var dragEnable = true
        internal var root: FrameLayout? = null
        internal var layoutView: View? = null
        private val params = WindowManager.LayoutParams()

        /** Only ALL_TIME exists here: the window stays over every app until dismissed. */
        fun setShowPattern(showPattern: ShowPattern) = this

        fun setSidePattern(sidePattern: SidePattern) = apply { this.sidePattern = sidePattern }

        /** With immersion, y counts from the screen top; without, from below the status bar. */
        fun setImmersionStatusBar(immersionStatusBar: Boolean) = apply { this.immersionStatusBar = immersionStatusBar }

        fun setGravity(gravity: Int, offsetX: Int = 0, offsetY: Int = 0) = apply {
            this.gravity = gravity
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        fun setTag(floatTag: String?) = apply { tag = floatTag ?: DEFAULT_TAG }

        fun setDragEnable(dragEnable: Boolean) = apply { this.dragEnable = dragEnable }

        fun setLayout(layoutId: Int, invokeView: ((View) -> Unit)? = null) = apply {
            this.layoutId = layoutId
            this.invokeView = invokeView
        }

        fun registerCallback(builder: FloatCallbacks.Builder.() -> Unit) = apply { callbacks.Builder().builder() }

        private fun screenWidth() = context.resources.displayMetrics.widthPixels

        private fun screenHeight(): Int {
            val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            val bar = if (immersionStatusBar || id == 0) 0 else context.resources.getDimensionPixelSize(id)
            return context.resources.displayMetrics.heightPixels - bar
        }

        /** Shows the window, replacing one with the same tag; asks for the overlay permission if missing. */
        fun show() {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // Unlike EasyFloat, which shows the window by itself once the overlay permission
                // is granted, this stub only opens the settings screen and returns, so nothing
                // appears until show() is called again.
                return
            }
            // Unlike EasyFloat, which refuses to create a second window under a tag already in
            // use, this stub removes the shown window with that tag and puts the new one in its
            // place.
            dismiss(tag)
            val frame = DragLayout()
            val view = LayoutInflater.from(context).inflate(layoutId, frame, false)
            frame.addView(view)
            root = frame
            layoutView = view
            params.type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            params.format = PixelFormat.RGBA_8888
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                (if (immersionStatusBar) WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN else 0)
            params.gravity = Gravity.START or Gravity.TOP
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.x = offsetX
            params.y = offsetY
            invokeView?.invoke(view)
            windows[tag] = this
            wm.addView(frame, params)
            frame.post { placeByGravity(frame) }
        }

        private fun placeByGravity(frame: View) {
            val g = Gravity.getAbsoluteGravity(gravity, View.LAYOUT_DIRECTION_LTR)
            params.x = offsetX + when (g and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> screenWidth() - frame.width
                Gravity.CENTER_HORIZONTAL -> (screenWidth() - frame.width) / 2
                else -> 0
            }
            params.y = offsetY + when (g and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> screenHeight() - frame.height
                Gravity.CENTER_VERTICAL -> (screenHeight() - frame.height) / 2
                else -> 0
            }
            if (frame.isAttachedToWindow) wm.updateViewLayout(frame, params)
        }

        internal fun moveTo(x: Int, y: Int) {
            val frame = root ?: return
            params.x = x
            params.y = y
            if (frame.isAttachedToWindow) wm.updateViewLayout(frame, params)
        }

        internal fun remove() {
            root?.let { if (it.isAttachedToWindow) wm.removeView(it) }
            root = null
            layoutView = null
        }

        private inner class DragLayout : FrameLayout(context) {
            private val slop = ViewConfiguration.get(context).scaledTouchSlop
            private var downX = 0f
            private var downY = 0f
            private var lastX = 0f
            private var lastY = 0f
            private var dragging = false

            private fun handle(ev: MotionEvent): Boolean {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = ev.rawX; downY = ev.rawY; lastX = ev.rawX; lastY = ev.rawY
                        dragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!dragEnable) return false
                        if (!dragging && hypot(ev.rawX - downX, ev.rawY - downY) > slop) dragging = true
                        if (dragging) {
                            moveTo((params.x + ev.rawX - lastX).toInt().coerceIn(0, maxOf(0, screenWidth() - width)),
                                (params.y + ev.rawY - lastY).toInt().coerceIn(0, maxOf(0, screenHeight() - height)))
                            lastX = ev.rawX; lastY = ev.rawY
                            callbacks.dragAction?.invoke(this, ev)
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                        dragging = false
                        if (sidePattern == SidePattern.RESULT_HORIZONTAL) {
                            moveTo(if (params.x + width / 2 < screenWidth() / 2) 0 else screenWidth() - width, params.y)
                        }
                        callbacks.dragEndAction?.invoke(this)
                        return true
                    }
                }
                return dragging
            }

            override fun onInterceptTouchEvent(ev: MotionEvent) = handle(ev)

            override fun onTouchEvent(ev: MotionEvent) = handle(ev) || (ev.actionMasked == MotionEvent.ACTION_DOWN && dragEnable)
        }
    }
}

package com.elmevex.royalq.util

import android.os.Handler
import android.os.Looper
import android.widget.ImageView

/**
 * Shows the drawable [frames] one after another in [imageView] at [fps] frames a second, once,
 * and keeps the last frame.
 */
class FramesSequenceAnimation(private val imageView: ImageView, private val frames: IntArray, fps: Int) {
    private val delay = 1000L / fps
    private val handler = Handler(Looper.getMainLooper())
    private var index = 0

    private val next = object : Runnable {
        override fun run() {
            if (index >= frames.size) return
            imageView.setImageResource(frames[index++])
            handler.postDelayed(this, delay)
        }
    }

    fun start() {
        stop()
        index = 0
        handler.post(next)
    }

    fun stop() {
        handler.removeCallbacks(next)
    }
}

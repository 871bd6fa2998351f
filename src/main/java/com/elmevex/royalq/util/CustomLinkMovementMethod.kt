/*
 * Sends taps on links in a TextView to a TextViewLinkClickListener with the link's url. Any other
 * touch, and any release that misses a link, goes to LinkMovementMethod's usual handling.
 */
package com.elmevex.royalq.util

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A tap on a URLSpan goes to the listener instead of opening the link in a browser.
 */
class CustomLinkMovementMethod(private val listener: TextViewLinkClickListener) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val layout = widget.layout
            // The touch point is moved into layout space by removing padding and adding scroll, so
            // that the line and then the character offset under the finger match scrolled text.
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val link = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            if (link != null) {
                listener.onLinkClicked(link.url)
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}

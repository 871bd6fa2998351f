/*
 * Reads android:maxHeight once at construction, and onMeasure replaces the height spec whenever it
 * would let the list grow past that height.
 */
package io.dcloud.component.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that grows with its items up to android:maxHeight, then scrolls.
 */
class MHRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
    private val maxHeight: Int

    init {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.maxHeight))
        // 0 when the attribute is absent, which turns capping off.
        maxHeight = a.getDimensionPixelSize(0, 0)
        a.recycle()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val size = MeasureSpec.getSize(heightSpec)
        // With maxHeight 300px: EXACTLY 500 becomes AT_MOST 300, AT_MOST 200 stays as it is, and
        // UNSPECIFIED, as inside a scroll view, becomes AT_MOST 300.
        val capped = maxHeight > 0 && (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED || size > maxHeight)
        super.onMeasure(widthSpec, if (capped) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightSpec)
    }
}

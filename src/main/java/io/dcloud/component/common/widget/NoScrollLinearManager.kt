package io.dcloud.component.common.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Vertical list that never scrolls by itself, for lists laid out in full inside a scrolling page.
 */
class NoScrollLinearManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically() = false
}

package io.dcloud.component.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.jdsjlzx.recyclerview.LRecyclerView

class LxRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LRecyclerView(context, attrs, defStyle) {

    /**
     * Hiding the footer (while the list is empty and an empty view shows) also stops load-more, so
     * no footer row appears under it.
     */
    fun setFooterVisibility(visibility: Int) {
        setLoadMoreEnabled(visibility == View.VISIBLE)
    }
}

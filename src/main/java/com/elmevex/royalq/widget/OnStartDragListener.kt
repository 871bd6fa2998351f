package com.elmevex.royalq.widget

import androidx.recyclerview.widget.RecyclerView

interface OnStartDragListener {
    /**
     * The holder is nullable, so implementations must handle null.
     */
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder?)
}

package com.elmevex.royalq.widget

import androidx.recyclerview.widget.RecyclerView

interface OnStartDragListener {
    /**
     * The holder whose drag handle was touched; it is handed to ItemTouchHelper.startDrag.
     */
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}

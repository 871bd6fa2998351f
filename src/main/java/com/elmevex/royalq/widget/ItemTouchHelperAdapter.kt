/*
 * Adapter callbacks for moving, dismissing and clearing items during touch gestures.
 */
package com.elmevex.royalq.widget

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemDismiss(position: Int)
    fun onItemClearView()
}

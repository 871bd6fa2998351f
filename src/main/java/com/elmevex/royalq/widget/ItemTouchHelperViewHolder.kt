/*
 * Lets a view holder react when it is selected and when it is cleared.
 */
package com.elmevex.royalq.widget

interface ItemTouchHelperViewHolder {
    fun onItemSelected()
    fun onItemClear()
}

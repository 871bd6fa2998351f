/*
 * Orders symbols by their sort value as an integer, largest first, by swapping the arguments
 * passed to compareValues.
 */
package com.elmevex.royalq

import com.elmevex.royalq.module.SupportSymbolBean

class SortDescendingComparator : Comparator<SupportSymbolBean> {
    override fun compare(o: SupportSymbolBean, o1: SupportSymbolBean): Int {
        return compareValues(o1.sort.toInt(), o.sort.toInt())
    }
}

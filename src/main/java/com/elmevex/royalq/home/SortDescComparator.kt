/*
 * Orders SymbolsBean by sort converted to Int, descending: the arguments are swapped, so 5 comes
 * before 2.
 */
package com.elmevex.royalq.home

import com.elmevex.royalq.module.SymbolsBean

import java.util.Comparator

class SortDescComparator : Comparator<SymbolsBean> {
    override fun compare(o: SymbolsBean, o1: SymbolsBean): Int {
        return compareValues(o1.sort.toInt(), o.sort.toInt())
    }
}

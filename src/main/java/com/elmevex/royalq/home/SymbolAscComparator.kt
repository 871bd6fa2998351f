/*
 * Orders SymbolsBean by symbol, ascending; compareValues places a null before any non-null value.
 */
package com.elmevex.royalq.home

import com.elmevex.royalq.module.SymbolsBean

import java.util.Comparator

class SymbolAscComparator : Comparator<SymbolsBean> {
    override fun compare(o: SymbolsBean, o1: SymbolsBean): Int {
        return compareValues(o.symbol, o1.symbol)
    }
}

/*
 * Orders symbols in ascending order of their symbol field, using its natural ordering.
 */
package com.elmevex.royalq

import com.elmevex.royalq.module.SupportSymbolBean

class SymbolComparator : Comparator<SupportSymbolBean> {
    override fun compare(o: SupportSymbolBean, o1: SupportSymbolBean): Int {
        return compareValues(o.symbol, o1.symbol)
    }
}

/*
 * Orders SupportSymbolBean values by symbol, ascending through compareValues; other types fail the
 * cast.
 */
package com.elmevex.royalq.transaction

import com.elmevex.royalq.module.SupportSymbolBean

import java.util.Comparator

import kotlin.comparisons.compareValues

class SymbolAscComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int = compareValues((o1 as SupportSymbolBean).symbol, (o2 as SupportSymbolBean).symbol)
}

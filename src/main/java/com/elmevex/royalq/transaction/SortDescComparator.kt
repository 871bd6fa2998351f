/*
 * Orders SupportSymbolBean values by sort converted to Int, largest first; other types fail the
 * cast.
 */
package com.elmevex.royalq.transaction

import com.elmevex.royalq.module.SupportSymbolBean

import java.util.Comparator

import kotlin.comparisons.compareValues

class SortDescComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int = compareValues((o2 as SupportSymbolBean).sort.toInt(), (o1 as SupportSymbolBean).sort.toInt())
}

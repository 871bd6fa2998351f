/*
 * Pairs a nullable list of SymbolsBean with a Long time.
 */
package com.elmevex.royalq.module

data class SymbolsCacheBean(
    val list: List<SymbolsBean>?,
    val time:Long
)

/*
 * Pairs a symbol with its exchange and logo.
 */
package com.elmevex.royalq.module

data class SymbolRateBean(
    val exchange: String,
    val logo: String,
    val symbol: String,
) {
    /**
     * Declared in the body, so equals and hashCode ignore it.
     */
    var profitRate: String? = null
}

/*
 * Pairs a symbol with nullable last; open defaults to null and can be set later.
 */
package com.elmevex.royalq.exchange.indodax.module

data class IndodaxWsTicker(
    val symbol: String,
    val last: String?,
    var open: String? = null,
)

/*
 * Mutable request whose star, role, status and exchange come first; the remaining fields default
 * to null and can be left unset.
 */
package com.elmevex.royalq.module

data class SyncRequest(
    var star: String?,
    var role: String,
    var status: String,
    var exchange:String,
    var firstAmount: Number? = null,
    var num: Number? = null,
    var syncOpenDouble: Boolean? = null,
    var blacklist: String? = null,
    var quoteOption: List<QuoteRequest>? = null
) {
    /**
     * Each quoteOption entry pairs a quote with its own non-null firstAmount.
     */
    data class QuoteRequest(
        var quote: String,
        var firstAmount: Number,
    )
}

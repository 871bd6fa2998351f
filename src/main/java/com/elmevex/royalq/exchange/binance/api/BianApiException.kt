/*
 * Unchecked exception that carries a Binance error code, plus an optional message and URL.
 */
package com.elmevex.royalq.exchange.binance.api

data class BianApiException(
    var code: Int,
    var msg: String? = null,
    var url: String? = null
) : RuntimeException()

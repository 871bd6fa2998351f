/*
 * Exception holding the server's error message and the request path; the response interceptor
 * throws it.
 */
package com.elmevex.royalq.exchange.coinbase.api

data class CoinbaseApiException(var msg: String? = null, var url: String? = null) : RuntimeException() {

}

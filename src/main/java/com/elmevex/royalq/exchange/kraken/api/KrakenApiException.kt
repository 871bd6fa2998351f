/*
 * Unchecked error carrying a Kraken error message and its request path.
 */
package com.elmevex.royalq.exchange.kraken.api

data class KrakenApiException(var msg:String? = null,var url:String? = null): RuntimeException() {
}

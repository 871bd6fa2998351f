/*
 * Pairs a trading symbol with its latest price, kept as a string.
 */
package com.elmevex.royalq.exchange.binance.module

data class BianLastPrice(
    val price: String,
    val symbol: String
)

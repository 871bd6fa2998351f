package com.elmevex.royalq.exchange.binance.module

/**
 * One entry of Binance's 24 h ticker statistics (GET /api/v3/ticker/24hr). Prices stay strings.
 */
data class BianMarket(
    val symbol: String,
    val lastPrice: String,
    val priceChangePercent: String
)

/*
 * Holds one market's price and volume figures as strings; only symbol can change after
 * construction.
 */
package com.elmevex.royalq.exchange.coinbase.module

data class CoinbaseTicker(
        val high: String,
        val last: String,
        val low: String,
        val open: String,
        val volume: String,
        val volume_30day: String,
        var symbol: String
)

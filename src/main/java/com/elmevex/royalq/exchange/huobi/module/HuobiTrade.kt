/*
 * Holds a trade payload whose single tick carries a list of individual trades.
 */
package com.elmevex.royalq.exchange.huobi.module

data class HuobiTrade(
    val ch: String,
    val status: String,
    val tick: Tick,
    val ts: Long
) {
    data class Tick(
        val `data`: List<Data>,
        val id: Long,
        val ts: Long
    )

    /**
     * Price and amount are kept as strings, so they need parsing before any arithmetic.
     */
    data class Data(
        val amount: String,
        val direction: String,
        val id: Long,
        val price: String,
        val ts: Long
    )
}

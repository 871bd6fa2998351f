/*
 * Holds one contract's index_price as a String, alongside the Long index_ts.
 */
package com.elmevex.royalq.exchange.huobi.module

data class HuobiMarkPrice(
    val contract_code: String,
    val index_price: String,
    val index_ts: Long
)

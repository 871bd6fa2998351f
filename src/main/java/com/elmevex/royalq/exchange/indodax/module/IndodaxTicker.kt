/*
 * Holds one ticker snapshot whose symbol and nullable open stay mutable after construction.
 */
package com.elmevex.royalq.exchange.indodax.module

data class IndodaxTicker(
    val buy: String,
    val high: String,
    val last: String,
    val low: String,
    val name: String,
    val sell: String,
    val server_time: Int,
    var symbol: String,
    var open: String?
)

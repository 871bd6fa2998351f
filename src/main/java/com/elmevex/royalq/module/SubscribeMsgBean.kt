/*
 * Pairs message metadata (id, created, userId, exchange, symbol, type) with a nested Msg that
 * carries Double triVal, triRate, price and diff values alongside its own scene and types; no
 * field in either class is nullable.
 */
package com.elmevex.royalq.module

data class SubscribeMsgBean(
    val created: Long,
    val exchange: String,
    val id: Int,
    val msg: Msg,
    val symbol: String,
    val type: String,
    val userId: String
) {
    data class Msg(
        val created: Long,
        val exchange: String,
        val scene: String,
        val symbol: String,
        val triVal: Double,
        val triRate: Double,
        val price: Double,
        val diff: Double,
        val type: String,
        val cType: String
    )
}

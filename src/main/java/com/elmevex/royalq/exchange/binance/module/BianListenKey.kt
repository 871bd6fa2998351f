/*
 * Holds a listenKey and its creation time in seconds; the timestamp can be reassigned.
 */
package com.elmevex.royalq.exchange.binance.module

data class BianListenKey(
    val listenKey: String,  // listenKey
    var timestamp: Long     // 生成时间戳(秒)
)

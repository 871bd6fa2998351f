/*
 * Depth snapshot: two timestamps, ask and bid rows of strings, and lastUpdateId.
 */
package com.elmevex.royalq.exchange.binance.module

data class BianDepth(
    val E: Long,     //事件时间
    val T: Long,     //撮合引擎时间
    val asks: MutableList<MutableList<String>>,
    val bids: MutableList<MutableList<String>>,
    val lastUpdateId: Long)     //lastUpdateId

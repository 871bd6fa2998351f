package com.elmevex.royalq.exchange.binance.module

/**
 * Payload of Binance's individual mini ticker stream (<symbol>@miniTicker).
 */
data class BianTicker(
    val s: String,  // 交易对
    val c: String,  // 最新成交价
    val o: String   // 24小时前开盘价
)

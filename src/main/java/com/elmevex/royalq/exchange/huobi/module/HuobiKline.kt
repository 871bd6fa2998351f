/*
 * Holds one candlestick message: ch, ts and a nested Tick carrying open, high, low and close.
 */
package com.elmevex.royalq.exchange.huobi.module

data class HuobiKline(
    val ch: String,
    val tick: Tick,
    val ts: Long
) {
    /**
     * All fields are Strings, so callers must parse any numbers themselves.
     */
    data class Tick(
        val amount: String,
        val close: String,           // 收盘价
        val count: String,
        val high: String,            // 最高价
        val id: String,
        val low: String,             // 最低价
        val open: String,            // 开盘价
        val trade_turnover: String,
        val vol: String
    )
}

package com.elmevex.royalq.exchange.huobi.module

/**
 * A Huobi ticker: an entry of GET /market/tickers, or the tick of a market.<symbol>.detail
 * frame, which carries neither symbol nor ts; callers set those from the frame.
 */
data class HuobiTicker(
    var symbol: String,
    val open: String,
    val close: String,
    var ts: Long
)

/*
 * Holds one order-book depth message: the outer ch, status and ts, plus a nested Tick with the ask
 * and bid levels.
 */
package com.elmevex.royalq.exchange.huobi.module

data class HuobiDepth (val ch: String,
                       val status: String,
                       val tick: Tick,
                       val ts: Long)
{
    /**
     * Each ask or bid level is an inner list of strings, so its fields are read by index and
     * parsed by the caller.
     */
    data class Tick(val asks: List<List<String>>,
                    val bids: List<List<String>>,
                    val ch: String,
                    val id: String,
                    val mrid: String,
                    val ts: Long,
		    val version: Long)
}

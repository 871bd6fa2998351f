/*
 * Mirrors KrakenTicker except that a and b hold Any elements and o is a list rather than a single
 * string.
 */
package com.elmevex.royalq.exchange.kraken.module

data class KrakenWsTicker(
        val a: List<Any>,
        val b: List<Any>,
        val c: List<String>,
        val h: List<String>,
        val l: List<String>,
        val o: List<String>,
        val p: List<String>,
        val t: List<Long>,
        val v: List<String>,
        var symbol: String
)

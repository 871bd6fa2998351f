/*
 * Immutable holder for one trading pair's attributes as strings, integers, integer lists and
 * nested lists of doubles; being a data class, it gets value-based equals, hashCode, toString and
 * copy.
 */
package com.elmevex.royalq.exchange.kraken.module

data class KrakenPair(
        val aclass_base: String,
        val aclass_quote: String,
        val altname: String,
        val base: String,
        val fee_volume_currency: String,
        val fees: List<List<Double>>,
        val fees_maker: List<List<Double>>,
        val leverage_buy: List<Int>,
        val leverage_sell: List<Int>,
        val lot: String,
        val lot_decimals: Int,
        val lot_multiplier: Int,
        val margin_call: Int,
        val margin_stop: Int,
        val ordermin: String,
        val pair_decimals: Int,
        val quote: String,
        val wsname: String
)

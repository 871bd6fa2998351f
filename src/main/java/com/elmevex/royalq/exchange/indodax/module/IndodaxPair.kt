/*
 * Carries one trading pair's listing data in nineteen read-only properties, with equals, copy and
 * toString generated by the data class.
 */
package com.elmevex.royalq.exchange.indodax.module

/**
 * Only price_round is typed Int; other number-like values are kept as strings.
 */
data class IndodaxPair(
    val base_currency: String,
    val description: String,
    val has_memo: Boolean,
    val id: String,
    val is_maintenance: String,
    val memo_name: Boolean,
    val price_precision: String,
    val price_round: Int,
    val pricescale: String,
    val symbol: String,
    val ticker_id: String,
    val trade_fee_percent: String,
    val trade_min_base_currency: String,
    val trade_min_traded_currency: String,
    val traded_currency: String,
    val traded_currency_unit: String,
    val url_logo: String,
    val url_logo_png: String,
    val volume_precision: String
)

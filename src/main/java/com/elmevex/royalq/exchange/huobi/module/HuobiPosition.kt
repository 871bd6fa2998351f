/*
 * Holds the fields of one trading position as plain text values.
 */
package com.elmevex.royalq.exchange.huobi.module

/**
 * Every field is a non-null String, so numbers such as volume or lever_rate must be parsed before
 * any arithmetic.
 */
data class HuobiPosition (
    val available: String,
    val contract_code: String,
    val cost_hold: String,
    val cost_open: String,
    val direction: String,
    val frozen: String,
    val last_price: String,
    val lever_rate: String,
    val margin_asset: String,
    val position_margin: String,
    val profit: String,
    val profit_rate: String,
    val profit_unreal: String,
    val symbol: String,
    val volume: String
)

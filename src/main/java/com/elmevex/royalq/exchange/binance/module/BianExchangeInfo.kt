/*
 * Holds exchange metadata as plain values: global rate limits and a list of symbols, each carrying
 * its own trading rules and filter list, with nothing here validating or converting the data.
 */
package com.elmevex.royalq.exchange.binance.module

data class BianExchangeInfo(
    val exchangeFilters: List<Any>,
    val rateLimits: List<RateLimit>,
    val serverTime: Long,
    val symbols: List<Symbol>,
    val timezone: String
) {
    data class RateLimit(
        val interval: String,
        val intervalNum: Int,
        val limit: Int,
        val rateLimitType: String
    )

    /**
     * markPrice is the only var and the only nullable field, so it can be set or changed after a
     * symbol is built while every other field stays fixed.
     */
    data class Symbol(
        val baseAsset: String,
        val baseAssetPrecision: Int,
        val filters: List<Filter>,
        val maintMarginPercent: String,
        val orderTypes: List<String>,
        val pricePrecision: Int,
        val quantityPrecision: Int,
        val quoteAsset: String,
        val quotePrecision: Int,
        val requiredMarginPercent: String,
        val settlePlan: String,
        val status: String,
        val symbol: String,
        val timeInForce: List<String>,
        val triggerProtect: String,
        val underlyingSubType: List<String>,
        val underlyingType: String,
        var markPrice : String?
    )

    /**
     * One class covers every filterType, so each instance carries all fields; numeric bounds are
     * strings and must be parsed before any arithmetic.
     */
    data class Filter(
        val filterType: String,
        val limit: Int,
        val maxPrice: String,
        val maxQty: String,
        val minPrice: String,
        val minQty: String,
        val multiplierDecimal : String,
        val multiplierDown: String,
        val multiplierUp: String,
        val stepSize: String,
        val tickSize: String,
        val minNotional: String,
        val applyToMarket: Boolean
    )
}

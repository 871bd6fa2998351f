/*
 * Describes one trading pair: its symbol, its quote and base assets, and how many decimal digits
 * prices, quantities and amounts use, plus optional market fields. Serializable, so it can be
 * passed as an Intent or Bundle extra.
 */
package com.elmevex.royalq.exchange.module

import java.io.Serializable

data class ExchangeSymbol(
    val symbol: String,
    val quoteAsset: String?,
    val baseAsset: String?,
    val priceDigits: Int,
    val quantityDigits: Int,
    val amountDigits: Int?,
    var minNotional: String?,
    var applyToMarket: Boolean?,
    var symbolKey: String? = null,
    var wsname: String? = null,
) : Serializable

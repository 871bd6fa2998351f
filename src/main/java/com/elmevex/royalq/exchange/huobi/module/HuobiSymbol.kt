package com.elmevex.royalq.exchange.huobi.module

import com.google.gson.annotations.SerializedName

/**
 * One trading pair of Huobi's GET /v1/common/symbols. min_order_value is kept as text.
 */
data class HuobiSymbol(
    val symbol: String,
    @SerializedName("base-currency") val base_currency: String,
    @SerializedName("quote-currency") val quote_currency: String,
    @SerializedName("price-precision") val price_precision: Int,
    @SerializedName("amount-precision") val amount_precision: Int,
    @SerializedName("value-precision") val value_precision: Int,
    @SerializedName("min-order-value") val min_order_value: String
)

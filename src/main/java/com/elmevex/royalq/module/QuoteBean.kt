/*
 * Holds a quote with its exchange and first amount, and icon defaults to null when omitted.
 */
package com.elmevex.royalq.module

data class QuoteBean(
    val quote: String, //标的名
    val exchange: String,
    val firstAmountSgt: String,
    val icon: String? = null
)

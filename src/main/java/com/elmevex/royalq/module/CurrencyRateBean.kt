package com.elmevex.royalq.module

/**
 * A currency's rate against the US dollar, as the currency list gives it.
 */
data class CurrencyRateBean(
    val name: String?,
    val price_usd: Double
)

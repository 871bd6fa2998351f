package com.elmevex.royalq.module

/**
 * all may be null, so readers must handle a missing list. Amounts are strings and need parsing
 * before arithmetic.
 */
data class ExchangeBalanceBean(
    val all: List<All>?,
    val free: String
) {
    data class All(
        val Asset: String,
        val Free: String,
        val Locked: String
    )
}

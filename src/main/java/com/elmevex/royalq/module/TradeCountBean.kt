/*
 * Holds today's and total trade counts, both as non-null Strings.
 */
package com.elmevex.royalq.module

data class TradeCountBean(
    val today: String,
    val total: String
)

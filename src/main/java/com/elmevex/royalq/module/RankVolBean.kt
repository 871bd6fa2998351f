/*
 * Pairs a symbol with its amount, both kept as strings.
 */
package com.elmevex.royalq.module

data class RankVolBean(
    val amount: String,
    val symbol: String,
)

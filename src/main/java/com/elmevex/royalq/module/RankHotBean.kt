/*
 * Pairs a symbol with its rate, both kept as strings.
 */
package com.elmevex.royalq.module

data class RankHotBean(
    val rate: String,
    val symbol: String,
)

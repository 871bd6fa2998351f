/*
 * Pairs a Long timestamp with a rate that is kept as a String.
 */
package com.elmevex.royalq.module

data class ProfitRateChartBean(
    val timestamp: Long, val rate: String
)

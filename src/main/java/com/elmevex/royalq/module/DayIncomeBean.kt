/*
 * Pairs a nullable time string with a nullable total string for one entry.
 */
package com.elmevex.royalq.module

data class DayIncomeBean(
    val time: String?,
    val total: String?
)

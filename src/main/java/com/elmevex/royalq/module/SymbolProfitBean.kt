package com.elmevex.royalq.module

/**
 * One slice of the profit pie: its label and its profit as a decimal string.
 */
data class SymbolProfitBean(
    val label: String,
    val value: String
)

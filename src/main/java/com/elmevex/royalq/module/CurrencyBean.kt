/*
 * Immutable record of one currency's settings, with every field non-nullable and create_at and
 * update_at held as Long.
 */
package com.elmevex.royalq.module

data class CurrencyBean(
    val DefaultRate: String,
    val create_at: Long,
    val currency_name: String,
    val currency_symbol: String,
    val digits: Int,
    val id: Int,
    val sort: String,
    val status: String,
    val update_at: Long
)

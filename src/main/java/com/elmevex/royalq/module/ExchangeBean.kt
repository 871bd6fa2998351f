/*
 * Describes one exchange entry with id, sort order, icon, Long timestamps and priceBtn.
 */
package com.elmevex.royalq.module

data class ExchangeBean(
    val created: Long,
    val exchange: String,
    val icon: String,
    val id: Long,
    val sort: Int,
    val updated: Long,
    val priceBtn :String
)

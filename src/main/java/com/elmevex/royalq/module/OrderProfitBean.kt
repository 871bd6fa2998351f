/*
 * Holds an immutable profit record for one order, with profit and profitRate kept as strings.
 */
package com.elmevex.royalq.module

/**
 * No field accepts null, so all nine values must be given.
 */
data class OrderProfitBean(
    val createdAt: Long,
    val exchange: String,
    val id: String,
    val orderId: String,
    val profit: String,
    val profitRate: String,
    val symbol: String,
    val userId: String,
    val orderUpdateAt: Long
)

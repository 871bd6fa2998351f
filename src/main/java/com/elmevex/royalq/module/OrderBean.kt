/*
 * Holds one order record as an immutable data class, with prices, quantities and profit kept as
 * strings and times as Long values.
 */
package com.elmevex.royalq.module

/**
 * Only clientOrderId, fee, star and gas accept null; the generated equals, hashCode and copy cover
 * all thirty-one fields.
 */
data class OrderBean(
    val algoId: String,
    val avgPrice: String,
    val clientOrderId: String?,
    val closeOrderId: String,
    val createdAt: Long,
    val errorCode: String,
    val errorInfo: String,
    val exchange: String,
    val executedQty: String,
    val fee: String?,
    val id: String,
    val layer: String,
    val orderId: String,
    val orderType: String,
    val origQty: String,
    val price: String,
    val profit: String,
    val profitStatus: String,
    val setId: Long,
    val side: String,
    val status: String,
    val stopPrice: String,
    val symbol: String,
    val timeInForce: String,
    val timestamp: Long,
    val type: String,
    val updatedAt: Long,
    val userId: String,
    val coverNum: String,
    val star: String?,
    val gas: String?
)

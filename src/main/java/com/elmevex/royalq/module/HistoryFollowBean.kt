/*
 * Immutable record of one follow-history entry, where money, counts and timestamps are all kept as
 * strings and only id is numeric.
 */
package com.elmevex.royalq.module

/**
 * totalProfit is the only nullable field, so readers must handle its absence.
 */
data class HistoryFollowBean(
    val createdAt: String,
    val exchange: String,
    val fan: String,
    val followType: String,
    val followValue: String,
    val id: Long,
    val star: String,
    val symbol: String,
    val totalFee: String,
    val totalPayFee: String,
    val totalPayProfit: String,
    val totalProfit: String?,
    val totalQty: String,
    val tradeCount: String,
    val profitCount: String,
    val lossCount: String,
    val updatedAt: String,
    val starNickname: String
)

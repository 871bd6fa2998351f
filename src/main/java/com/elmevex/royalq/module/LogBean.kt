/*
 * Immutable record of one log entry, holding order and trade fields as text.
 */
package com.elmevex.royalq.module

/**
 * Only exchange, symbol, userId, coverStatus and departLimit are non-null; every other property
 * may be null, and even price and qty stay strings.
 */
data class LogBean(
    val amount: String?,
    val cengshu: String?,
    val code: String?,
    val exchange: String,
    val ltype: String?,
    val msg: String?,
    val price: String?,
    val qty: String?,
    val side: String?,
    val symbol: String,
    val timestamp: String?,
    val userId: String,
    val orderId: String?,
    val status :String?,

    val coverStatus: String,
    val departLimit: String,
    val settleMode: String?,
    val mCoverAmount: String?,
    val mCoverPrice: String?,
    val mProfitPrice: String?,
    val mProfitQty: String?,
)

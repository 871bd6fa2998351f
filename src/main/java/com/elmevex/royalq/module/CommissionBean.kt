/*
 * Holds fee, profit and withdrawal minimums and rates as strings; only the two USDT withdrawal
 * fields may be null.
 */
package com.elmevex.royalq.module

data class CommissionBean(
    val feeMin: String,
    val feeRate: String,
    val profitMin: String,
    val profitRate: String,
    val withdrawMin: String,
    val withdrawMinUSDT: String?,
    val withdrawFeeUSDT: String?
)

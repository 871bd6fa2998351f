/*
 * Groups price and status values, all nullable strings, with an optional nested ConfigBean of
 * cover and profit settings.
 */
package com.elmevex.royalq.module

data class StrategyBean(
    val coverBackPrice: String?,
    val coverPrice: String?,
    val profitBackPrice: String?,
    val profitPrice: String?,
    val status: String?,
    val config: ConfigBean?,
) {
    /**
     * Prices, amounts and directions here are also nullable strings rather than numbers.
     */
    data class ConfigBean(
        val coverStatus: String?,
        val mCoverAmount: String?,
        val mCoverPrice: String?,
        val mCoverDirect: String?,

        val mProfitPrice: String?,
        val mProfitQty: String?,
        val mProfitDirect: String?,
    )
}

/*
 * Holds a trade status made of two optional parts, a Config and a User, with no logic beyond what
 * Kotlin data classes generate. Every field in both parts is a String, so any arithmetic or
 * comparison needs parsing by the caller.
 */
package com.elmevex.royalq.module

/**
 * Either part may be null, so callers check config and user before use. equals and hashCode
 * compare the nested objects through their own generated equals.
 */
data class TradeStatusBean(
    val config: Config?,
    val user: User?
) {
    /**
     * The coverAmount series runs from 0 to 10, but coverBack and coverRate run from 1 to 10. A
     * loop that uses one index for all three must start at 1 or handle coverAmount0 on its own.
     * Fields are declared in text order, so componentN follows that order: coverAmount10 is
     * component4, not component12.
     */
    data class Config(
        val cengshuLimit: String,
        val coverAmount0: String,
        val coverAmount1: String,
        val coverAmount10: String,
        val coverAmount2: String,
        val coverAmount3: String,
        val coverAmount4: String,
        val coverAmount5: String,
        val coverAmount6: String,
        val coverAmount7: String,
        val coverAmount8: String,
        val coverAmount9: String,
        val coverBack1: String,
        val coverBack10: String,
        val coverBack2: String,
        val coverBack3: String,
        val coverBack4: String,
        val coverBack5: String,
        val coverBack6: String,
        val coverBack7: String,
        val coverBack8: String,
        val coverBack9: String,
        val coverRate1: String,
        val coverRate10: String,
        val coverRate2: String,
        val coverRate3: String,
        val coverRate4: String,
        val coverRate5: String,
        val coverRate6: String,
        val coverRate7: String,
        val coverRate8: String,
        val coverRate9: String,
        val coverStatus: String,
        val departLimit: String,
        val firstAmount: String,
        val firstPrice: String,
        val loop: String,
        val mCoverAmount: String,
        val mCoverDirect: String,
        val mCoverPrice: String,
        val mProfitDirect: String,
        val mProfitFull: String,
        val mProfitPrice: String,
        val mProfitQty: String,
        val star: String,
        val starRate: String,
        val status: String,
        val takeProfitBack: String,
        val takeProfitBack5: String,
        val takeProfitRate: String,
        val takeProfitRate5: String
    )

    /**
     * Each field is a non-null String with no default, so every value must be given at
     * construction. price_1 and qty_1 are kept apart from price and qty and are never derived from
     * them here.
     */
    data class User(
        val avgPrice: String,
        val cengshu: String,
        val coverAmount: String,
        val coverBack: String,
        val coverNum: String,
        val coverPrice: String,
        val coverStatus: String,
        val logId: String,
        val mCoverAmount: String,
        val mCoverDirect: String,
        val mCoverPrice: String,
        val mProfitDirect: String,
        val mProfitFull: String,
        val mProfitPrice: String,
        val mProfitQty: String,
        val orderClientId: String,
        val orderId: String,
        val orders: String,
        val price: String,
        val price_1: String,
        val profitBack: String,
        val profitPrice: String,
        val profitStatus: String,
        val qty: String,
        val qty_1: String,
        val stgyId: String,
        val timestamp: String,
        val torders: String
    )
}

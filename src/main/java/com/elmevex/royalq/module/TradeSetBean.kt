/*
 * Serializable holder for one trade setup: a first-order amount, a loop count, take-profit rate
 * and pullback values, and optional cover entries.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class TradeSetBean(
    var cover: List<Cover>?,
    var type: String? = null,
    val firstAmount: String,
    var loop: Int,
    var takeProfitRate: String,
    var takeProfitBack: String,
    var id: Long? = null) : Serializable {
    /**
     * Properties declared in the body are left out of the generated equals, hashCode, toString and
     * copy, so two beans with matching constructor values compare equal.
     */
    var logo: String? = null
    var remark: String? = null
    var settleMode: String? = null
    var stopPrice: String? = null

    val symbol: String? = null
    var departLimit: Int? = null
    var firstRate: String? = null
    val status: String? = null

    // 执行次数
    val runs: String? = null

    val profitRate: String? = null

    // 首单价格
    val firstPrice: String? = null

    // 总盈亏
    var totalProfit: String? = null

    val exchange: String? = null

    val createAt: Long? = null

    // 用户ID
    val userId: String? = null

    val updateAt: Long? = null

    var ext: Ext? = null

    /**
     * Ext is Serializable so that serializing the enclosing bean does not fail.
     */
    data class Ext(var openDouble: String? = null
    ) : Serializable

    /**
     * Amounts and rates are kept as strings.
     */
    data class Cover(var amount:String, var back:String, var rate: String, var  mut:String?, var takeProfitRate: String?,var takeProfitBack: String?) : Serializable

}

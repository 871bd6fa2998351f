/*
 * Groups trade settings into one data class with a list of Cover entries, and the last five fields
 * default to null so they can be omitted.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class TradeSetRequest(
    var cover: List<Cover>,
    val exchange: String?,
    var ext: TradeSetBean.Ext?,
    val firstAmount: Number,
    var loop: Int,
    var symbol: String?,
    var takeProfitBack: Number,
    var takeProfitRate: Number,
    var firstPrice: Number,
    var stopPrice: Number? = null,
    var firstRate: String? = null,
    var type: String? = null,
    var remark: String? = null,
    var id: Long? = null
) {
    /**
     * Only Cover implements Serializable, and the outer class does not.
     */
    data class Cover(
        var amount: Double,
        var back: Double,
        var rate: Double,
        var mut: Double?,
        var takeProfitRate : Double?,
        var takeProfitBack: Double?
    ) : Serializable
}

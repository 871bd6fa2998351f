/*
 * Holds one page of order records as immutable values: four paging numbers next to a list of
 * nested entries, whose fields are nearly all strings.
 */
package com.elmevex.royalq.exchange.huobi.module

/**
 * Nothing in the class ties orders.size to total_size or checks current_page against total_page.
 */
data class HuobiOrder(
    val current_page: Int,
    val orders: List<Order>,
    val total_page: Int,
    val total_size: Int
) {
    /**
     * Nested but not inner, so an Order holds no reference to its page. Every field is non-null,
     * with only the client id and creation time typed as Long.
     */
    data class Order(
        val canceled_at: String,
        val client_order_id: Long,
        val contract_code: String,
        val created_at: Long,
        val direction: String,
        val fee: String,
        val fee_asset: String,
        val lever_rate: String,
        val liquidation_type: String,
        val margin_asset: String,
        val margin_frozen: String,
        val offset: String,
        val order_id: String,
        val order_id_str: String,
        val order_price_type: String,
        val order_source: String,
        val order_type: String,
        val price: String,
        val profit: String,
        val status: String,
        val symbol: String,
        val trade_avg_price: String,
        val trade_turnover: String,
        val trade_volume: String,
        val volume: String
    )
}

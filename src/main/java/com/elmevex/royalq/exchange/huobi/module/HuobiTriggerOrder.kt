/*
 * Holds one page of trigger orders, with the page position and totals beside that page's order
 * list.
 */
package com.elmevex.royalq.exchange.huobi.module

data class HuobiTriggerOrder(
    val current_page: Int,
    val orders: List<Order>,
    val total_page: Int,
    val total_size: Int
) {
    /**
     * Prices, volume and lever rate are strings and need parsing; only created_at is numeric.
     */
    data class Order(
        val contract_code: String,
        val created_at: Long,
        val direction: String,
        val lever_rate: String,
        val offset: String,
        val order_id: String,
        val order_id_str: String,
        val order_price: String,
        val order_price_type: String,
        val order_source: String,
        val order_type: String,
        val status: String,
        val symbol: String,
        val trigger_price: String,
        val trigger_type: String,
        val volume: String
    )
}

/*
 * Groups income entries under five nullable fields, each a DataBean with its own list and Int
 * total; any field left absent stays null.
 */
package com.elmevex.royalq.module

data class DayIncomeExchangeBean(
    val binance: DataBean?,
    val huobi: DataBean?,
    val coinbasepro: DataBean?,
    val indodax: DataBean?,
    val kraken: DataBean?
) {
    /**
     * Here the list is non-nullable, unlike the list in DayIncomeCountBean.
     */
    data class DataBean(
        val list: List<DayIncomeBean>,
        val total: Int
    )
}

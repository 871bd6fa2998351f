/*
 * Groups sell quantities per symbol under a single exchange.
 */
package com.elmevex.royalq.module

data class SellRequest(val exchange: String, val data: List<DataBean>) {
    /**
     * qty is typed as Number, so Int, Long or Double values all fit.
     */
    data class DataBean(val symbol: String, val qty: Number)
}

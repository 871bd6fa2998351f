/*
 * Models a price subscription as plain data, with a nested Config for its trigger and close
 * settings and a nested Process holding one Long.
 */
package com.elmevex.royalq.module


data class PriceSubscribeBean(
    val config: Config,
    val created: Long,
    val exchange: String,
    val id: Int,
    val process: Process,
    var status: String,
    val symbol: String,
    val type: String,
    val updated: Long,
    val userId: String
) {
    /**
     * Every field is var, so settings can be changed in place; prices are kept as strings.
     */
    data class Config(
        var type: String,
        var price: String,
        var priceDiff: String,
        var priceTrigConf: String,
        var rapidClose: Boolean,
        var wideChangeClose: Boolean,
        var lowHigh48hClose: Boolean
    )

    data class Process(
        var LastA: Long
    )
}

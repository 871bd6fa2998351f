/*
 * Per-symbol market snapshot; every other field is mutable and defaults to null or zero.
 */
package com.elmevex.royalq.exchange.module

import java.io.Serializable

data class ExchangeMarket(
    val symbol: String,
    var lastPrice: String?=null,
    var dayZdf: String?=null,    //daily percentage change
    var open: String?=null,
    var uOrd: Int = 0,
    var exchange: String? =null
) : Serializable

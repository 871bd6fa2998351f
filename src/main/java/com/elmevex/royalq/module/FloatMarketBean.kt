/*
 * Serializable pairing of a floating window's exchange name with its contract market list.
 */
package com.elmevex.royalq.module

import com.elmevex.royalq.exchange.module.ExchangeMarket

import java.io.Serializable

data class FloatMarketBean(
        val exchange: String, // 浮窗交易所名称
        val symbolList: ArrayList<ExchangeMarket> // 交易所合约
) : Serializable

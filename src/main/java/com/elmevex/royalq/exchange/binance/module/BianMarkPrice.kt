package com.elmevex.royalq.exchange.binance.module

/**
 * 合约标记价格和资金费率
 */
data class BianMarkPrice(
    val indexPrice: String,         // Index Price
    val lastFundingRate: String,    // 最近更新的资金费率
    val markPrice: String,          // Mark Price
    val nextFundingTime: Long,      // 下次资金费时间(毫秒)
    val symbol: String,             // 交易对
    val time: Long                  // 更新时间(毫秒)
)

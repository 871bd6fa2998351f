package com.elmevex.royalq.module

/**
 * All fields are text; nothing here parses the rate or the timestamp.
 */
data class RateBean(
    val rate: String,//历史收益率
    val symbol: String, //币种
    val updatedAt: String //更新时间
)

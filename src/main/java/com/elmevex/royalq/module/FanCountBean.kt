package com.elmevex.royalq.module

data class FanCountBean(
        val amount: String, // 保证金
        val fans_count: List<FansCount>? // fan 信息
) {
    /**
     * Counts stay strings, so parse them before doing any arithmetic.
     */
    data class FansCount(
            val exchange: String, // 交易所
            val today: String, // 今天人数
            val total: String // 总人数
    )
}

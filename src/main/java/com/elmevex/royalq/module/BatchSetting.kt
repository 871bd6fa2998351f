package com.elmevex.royalq.module

/**
 * Reordering entries changes their ordinal values, and renaming them changes name().
 */
enum class BatchSetting{
    TRADE_SETTING,        //  交易设置
    CLEARANCE,            // 清仓
    START,                // 启动
    STOP,                 // 停止
    ONE_SHOT,             // 一次性建仓
    CYCLE,                // 循环建仓
    START_COVER,          // 分段启动止盈
    STOP_COVER,           // 分段停止止盈
    START_PRICE           // 动态启动价格
}

package com.elmevex.royalq.module

//exchange: 交易所
//instrument_id: 期货交易ID
//symbol: 币对平台名称
//position: 当前持仓数量
//avg_cost: 开仓平均价
//realized_pnl: 已结算收益
//leverage: 杠杆倍数
//margin: 当前汇率计算后的最新保证金
//settlementPrice：%是预估交割价格
//liquidation—价格：%是清盘价。


data class PositionBean(
    val availPosition: String,
    val avgCost: String,
    val createdAt: String,
    val exchange: String,
    val id: Long,
    val instrumentId: String,
    val leverage: String,
    val liquidationPrice: String,
    val margin: String,
    var position: String,
    val realizedPnl: String,
    val settlementPrice: String,
    val side: String,
    val star: String,
    val starNickname: String,
    val symbol: String?,
    val timestamp: String,
    val updatedAt: String,
    val userId: String,
    var markPrice: String?
)

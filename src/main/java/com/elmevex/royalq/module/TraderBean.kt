/*
 * Holds one trader's account, follow settings, statistics, positions and accounts as a
 * Java-serializable data record, with a nested extension record; serializing it also serializes
 * every nested bean and list it holds.
 */
package com.elmevex.royalq.module

import java.io.Serializable

/**
 * Counts, fees and profits are strings, so parse them before doing arithmetic. Only starOpenAt and
 * markPrice can change after construction, and because data-class equality and hashCode cover
 * them, changing either alters both.
 */
data class TraderBean(
    val id: String,
    val apiKey: String,
    val content: String,
    val createdAt: String,
    val openAt: Long,
    var starOpenAt: Long,
    val exchange: String,
    val fanCount: String,
    val fanLimit: String?,
    val fanTradeCount: String,
    val followType: String,
    val followValue: String,
    val passphrase: String,
    val profitCount: String,
    val lossCount: String,
    val role: String,
    val secretKey: String,
    val star: String?,
    val status: String,
    val totalFan: String,
    val totalFee: String,
    val totalPayFee: String,
    val totalPayProfit: String,
    val totalProfit: String?,
    val tradeCount: String,
    val updatedAt: String,
    val userId: String,
    val username: String,
    val nickname: String?,
    val joinTime: Long,
    val starNickname: String,
    val balance: String?,
    val symbol: String?,
    val profitRate: String?,
    val profitRate3Week: String?,
    val winRate: String?,
    var markPrice: String?,
    val label: String?,
    val showDetail: String?,
    val accountStatus: String?,
    val fee: HistoryFollowBean?,
    val positions: List<PositionBean>?,
    val accounts: List<AccountBean>?,
    val acceptHyw : String,
    val ext: ExtBean?
) : Serializable {
    /**
     * Must stay Serializable, because it is written out whenever a TraderBean holding a non-null
     * ext is serialized.
     */
    data class ExtBean(
        val suggestionAmount: String?
    ) : Serializable
}

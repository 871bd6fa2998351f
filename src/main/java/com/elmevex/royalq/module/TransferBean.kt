/*
 * Holds one transfer record as an immutable value. Amounts, rates, balances and fees are kept as
 * strings, and only createdAt and updatedAt are Long values. No field is computed or validated
 * here.
 */
package com.elmevex.royalq.module

/**
 * Because this is a data class, equals, hashCode, toString and copy use all forty-four constructor
 * properties. The twelve String? properties may be null, and every other property must be given a
 * value when an instance is built.
 */
data class TransferBean(
    val account: String,
    val amount: String?,
    val asset: String?,
    val balance: String?,
    val createdAt: Long,
    val exchange: String,
    val extraMoney: String?,
    val flowRate: String?,
    val id: String,
    val kind: String,
    val leaderAmount: String?,
    val leaderNickName: String,
    val leaderUid: String,
    val memAmount: String,
    val memNickName: String?,
    val memUid: String,
    val name: String,
    val opUid: String,
    val oppoNickName: String,
    val opposite: String,
    val orderId: String,
    val oriAmount: String,
    val preBalance: String?,
    val rate: String,
    val salesmanAmount: String,
    val salesmanNickName: String?,
    val salesmanUid: String,
    val starAmount: String,
    val starNickName: String,
    val starUid: String,
    val status: String,
    val sysAmount: String,
    val tranId: String,
    val type: String,
    val updatedAt: Long,
    val userId: String,
    val chain: String,
    val fromAddress: String,
    val toAddress: String,
    val txHash: String,
    val fee: String,
    val fromUserName: String?,
    val to: String?,
    val toUserName: String?
)

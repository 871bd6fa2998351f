/*
 * Plain data holders for gift gold: Reached holds one string per category, and the optional Set
 * holds amount and reward tiers for the same categories plus start and end longs.
 */
package com.elmevex.royalq.module

data class GiftGoldBean(
    val reached: Reached,
    val set: Set?
) {
    data class Reached(
        val consume: String,
        val deposit: String,
        val firstDeposit: String,
        val invite: String,
        val register: String,
        val trade: String,
        val tradeAmount: String
    )

    /**
     * Any tier list may be null, and register holds a single tier rather than a list.
     */
    data class Set(
        val consume: List<ListBean>?,
        val deposit: List<ListBean>?,
        val firstDeposit: List<ListBean>?,
        val invite: List<ListBean>?,
        val register: ListBean?,
        val trade: List<ListBean>?,
        val tradeAmount: List<ListBean>?,
        val end: Long,
        val start: Long
    )

    data class ListBean(
        val amount: String,
        val reward: String
    )
}

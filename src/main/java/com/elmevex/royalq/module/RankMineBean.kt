/*
 * Holds the rank as a Long, while the total stays a String.
 */
package com.elmevex.royalq.module

data class RankMineBean(
    val rank: Long,
    val total: String
)

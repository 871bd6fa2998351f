/*
 * A generic wrapper that pairs a status string and a Long timestamp with a payload of type T.
 */
package com.elmevex.royalq.exchange.huobi.module

data class HuobiResponse<T>(
    val status: String,
    val ts: Long,
    val data: T
)

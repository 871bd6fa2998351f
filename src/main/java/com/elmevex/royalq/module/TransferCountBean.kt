/*
 * Holds three string counts, each paired with a matching _usdt field.
 */
package com.elmevex.royalq.module

data class TransferCountBean(
    val all: String,
    val all_usdt: String,
    val inviter: String,
    val inviter_usdt: String,
    val reality: String,
    val reality_usdt: String
)

/*
 * Immutable record of an address tied to an asset, chain, exchange and user.
 */
package com.elmevex.royalq.module

data class CoinAddressBean(
    val address: String,
    val asset: String,
    val chain: String,
    val createdAt: String,
    val exchange: String,
    val userId: String
)

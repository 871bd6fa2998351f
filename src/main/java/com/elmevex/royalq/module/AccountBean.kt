/*
 * Immutable account record with balance and timestamps kept as Strings.
 */
package com.elmevex.royalq.module

data class AccountBean (
    val id: Long,
    val asset: String,
    val balance: String,
    val createdAt: String,
    val updatedAt: String,
    val userId: String,
    val exchange: String
)

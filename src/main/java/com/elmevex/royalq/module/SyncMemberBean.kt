/*
 * Immutable member record: createdAt, joinAt and updatedAt are Long, and every other field,
 * numeric-looking ones included, is a String.
 */
package com.elmevex.royalq.module

data class SyncMemberBean (
    val createdAt: Long,
    val exchange: String,
    val firstAmount: String,
    val id: String,
    val joinAt: Long,
    val nickname: String,
    val num: String,
    val rate: String,
    val role: String,
    val star: String,
    val status: String,
    val updatedAt: Long,
    val userId: String,
    val username: String
)

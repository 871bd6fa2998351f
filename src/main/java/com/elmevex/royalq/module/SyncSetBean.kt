/*
 * Immutable record of one sync setting; being a data class, it gets value-based equals, hashCode,
 * copy and toString.
 */
package com.elmevex.royalq.module

/**
 * Only blacklist and quoteOption may be null, and both default to null so callers can leave them
 * out; every other field must be supplied.
 */
data class SyncSetBean(
    val createdAt: Long,
    val exchange: String,
    val firstAmount: String,
    val id: String,
    val num: String,
    val rate:String,
    val role: String,
    val star: String,
    val status: String,
    val updatedAt: Long,
    val userId: String,
    val star_nickname: String,
    val joinAt: Long,
    val syncOpenDouble: Boolean,
    val blacklist: String? = null,
    val quoteOption: List<QuoteOptionBean>? = null,
)

/*
 * Immutable record of one like entry, where only content and pictures may be null and pictures
 * holds Long values.
 */
package com.elmevex.royalq.module

data class LikeMeBean(
    val aid: String,
    val content: String?,
    val createdAt: Long,
    val id: String,
    val linkId: String,
    val nickname: String,
    val pictures: List<Long>?,
    val type: String,
    val userId: String,
    val username: String
)

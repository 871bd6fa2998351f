/*
 * Holds one comment record. The two timestamps are Long, while ids, counts and deletedAt are
 * Strings, and only groupName may be null.
 */
package com.elmevex.royalq.module

data class CommentMeBean(
    val aid: String,
    val cUserId: String,
    val cid: String,
    val content: String,
    val createdAt: Long,
    val deletedAt: String,
    val id: String,
    val likeNum: String,
    val nickname: String,
    val oriContent: String,
    val updatedAt: Long,
    val userId: String,
    val username: String,
    val groupName: String?
)

/*
 * Holds a comment with its list of child comments, each a Children record. Children has the
 * parent's fields except children and childrenTotal.
 */
package com.elmevex.royalq.module

/**
 * Only likeNum and liked are var, so they can change in place; children may be null.
 */
data class CommentBean(
    val aid: Long,
    val cNickname: String,
    val cUserId: String,
    val children: MutableList<Children>?,
    val childrenTotal: Long,
    val cid: Long,
    val content: String,
    val createdAt: Long,
    val deletedAt: Long,
    val id: Long,
    var likeNum: Long,
    var liked: Boolean,
    val nickname: String,
    val updatedAt: Long,
    val userId: String,
    val username: String
) {
    /**
     * Unlike in the parent, cNickname here may be null.
     */
    data class Children(
        val aid: Long,
        val cNickname: String?,
        val cUserId: String,
        val cid: Long,
        val content: String,
        val createdAt: Long,
        val deletedAt: Long,
        val id: Long,
        var likeNum: Long,
        var liked: Boolean,
        val nickname: String,
        val updatedAt: Long,
        val userId: String,
        val username: String
    )
}

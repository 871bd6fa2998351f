/*
 * Represents one article with author, group and engagement data; it implements
 * java.io.Serializable.
 */
package com.elmevex.royalq.module

import java.io.Serializable

/**
 * The comment count, like count, highlight and liked fields are var, so they can change in place;
 * pictures, groupName and groupOwner accept null.
 */
data class CircleArticleBean(
    var commentNum: String,
    val content: String,
    val createdAt: Long,
    val gid: String,
    var highlight: Boolean,
    val id: String,
    var likeNum: Long,
    var liked: Boolean,
    val nickname: String,
    val pictures: List<Long>?,
    val title: String,
    val type: String,
    val userId: String,
    val username: String,
    val groupName: String?,
    val groupOwner: String?
) : Serializable

/*
 * Holds one group's fields as a data class whose only mutable property is articlePower. The
 * nullable fields (members, pictures, chatId, memExamine, articlePower) may be absent.
 * Implementing Serializable lets a whole instance go through Java serialization.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class GroupBean(
    val articleNum: String,
    val createdAt: Long,
    val deletedAt: Long,
    val id: String,
    val info: String,
    val joinStatus: String,
    val lang: String,
    val memberNum: String,
    val members: List<MemberBean>?,
    val name: String,
    val newArticleNum: String,
    val nickname: String,
    val pictures: List<Long>?,
    val status: String,
    val type: String,
    val updatedAt: Long,
    val userId: String,
    val username: String,
    val chatId: String?,
    val memExamine: Boolean?,
    var articlePower: Int?,
    val star: Boolean
) : Serializable {

    /**
     * MemberBean must be Serializable as well; otherwise serializing a group with a non-null
     * members list fails with NotSerializableException.
     */
    data class MemberBean(
        val userId: String
    ) : Serializable
}

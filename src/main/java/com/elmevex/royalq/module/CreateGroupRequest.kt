/*
 * Fields sent to create a group; name through pictures must be passed, while the later fields fall
 * back to their defaults.
 */
package com.elmevex.royalq.module

data class CreateGroupRequest(
    val name: String?,
    val info: String?,
    val type: String?,
    val lang: String?,
    val pictures: List<Long>,
    val memExamine: Boolean? = false,
    val articlePower: Int? = 0,
    val id: Long? = null,
    val chatId: String? = null
)

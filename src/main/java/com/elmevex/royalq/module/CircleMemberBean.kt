/*
 * Holds one member record; status, mute and role can be changed in place, and only role and
 * imUsername may be null.
 */
package com.elmevex.royalq.module

data class CircleMemberBean(
    val createdAt: Long,
    val expireAt: Long,
    val gid: String,
    val id: String,
    val lastViewAt: Long,
    val nickname: String,
    var status: String,
    val updatedAt: Long,
    val userId: String,
    val username: String,
    var mute: Boolean,
    var role: String?,
    val imUsername: String?
)

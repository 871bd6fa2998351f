/*
 * Holds one user account record as read-only values; the data class generates equality, hashing
 * and copy from all fields.
 */
package com.elmevex.royalq.module

/**
 * Only profit may be null; notify_props and props are typed Any and accept any non-null value.
 */
data class UserProfitBean(
    val certification_verified: Int,
    val create_at: Long,
    val custom_code: String,
    val delete_at: Long,
    val email: String,
    val email_name: String,
    val email_verified: Int,
    val id: String,
    val im_status: Int,
    val im_token: String,
    val inviter: String,
    val inviter_is_def: Boolean,
    val mobile: String,
    val nickname: String,
    val notify_props: Any,
    val open_id: String,
    val placer: String,
    val position: String,
    val prefix: String,
    val profit: String?,
    val props: Any,
    val roles: String,
    val token: String,
    val username: String
)

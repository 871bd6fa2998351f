/*
 * Wraps a single non-null invite code string.
 */
package com.elmevex.royalq.login.api.module

data class InviteCodeBean(
    val invite_code: String
)

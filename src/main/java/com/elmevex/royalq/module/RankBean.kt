/*
 * Holds a nickname, amount and user ID, and gid and status may be null.
 */
package com.elmevex.royalq.module

data class RankBean(
    val nickname: String,
    val amount: String,
    val userId: String,
    val gid: String?,
    val status: String?,
)

/*
 * Immutable activation record holding code, level, team, inviter, instructor, expiry, auto-renew
 * flag, missReward and canJoinCount.
 */
package com.elmevex.royalq.module

/**
 * Times here are Long, while AccountBean keeps them as Strings, so converting between the two is
 * needed.
 */
data class ActivateBean(val code: String,
                        val createAt: Long,
                        val expireAt: Long,
                        val id: Long,
                        val inviter: String,
                        val level: Int,
                        val team: String,
                        val updateAt: Long,
                        val userId: String,
                        val autoRenew: Boolean,
                        val missReward: Double,
                        val instructor: String,
                        val studentTime: Long,
                        val canJoinCount: Int,)

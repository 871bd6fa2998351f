/*
 * One reward ranking row: amounts and prize stay as strings, while gid and status may be null.
 */
package com.elmevex.royalq.module

data class RewardRankBean(val nickname: String, val amount: String, val prize: String, val userId: String, val gid: String?, val status: String?)

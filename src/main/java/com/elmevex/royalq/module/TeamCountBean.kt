/*
 * Immutable holder of invite and team counts and profits, all stored as strings, so callers must
 * parse them before doing any arithmetic.
 */
package com.elmevex.royalq.module

data class TeamCountBean(
    val inviteActivate: String,
    val inviteNoActivate: String,
    val inviteProfit: String,
    val inviteTodayProfit: String,
    val teamActivate: String,
    val teamNoActivate: String,
    val teamProfit: String,
    val teamTodayProfit: String,
    val teamInviteIProfit: String,
    val teamInviteTodayProfit: String
)

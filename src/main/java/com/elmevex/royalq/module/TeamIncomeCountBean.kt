/*
 * Holds a team income result: an optional summary record, an optional list of DayIncomeBean
 * entries and a required Long total.
 */
package com.elmevex.royalq.module

data class TeamIncomeCountBean(
    val data: Data?,
    val list: List<DayIncomeBean>?,
    val total: Long
) {
    /**
     * Every field here is a non-null String, so counts and profits must be parsed before use.
     */
    data class Data(
        val UpdatedAt: String,
        val id: String,
        val inviteActivate: String,
        val inviteNoActivate: String,
        val inviteProfit: String,
        val inviteTodayProfit: String,
        val teamActivate: String,
        val teamInviteIProfit: String,
        val teamInviteTodayProfit: String,
        val teamNoActivate: String,
        val teamProfit: String,
        val teamTodayProfit: String,
        val userId: String
    )

}

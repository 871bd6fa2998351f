/*
 * Receives the fetched team for a group and raises its member cap to 500 when the cap is lower.
 */
package com.elmevex.royalq.circle

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.model.Team
import com.elmevex.royalq.module.GroupBean
import java.io.Serializable

class GroupRefreshCallback(private val bean: GroupBean) : RequestCallback<Team> {
    override fun onSuccess(param: Team?) {
        // For example, a team capped at 200 is updated to 500, while a null result or a cap of 500
        // or more is left unchanged.
        if (param != null && param.memberLimit < 500) {
            val fields = HashMap<TeamFieldEnum, Serializable>()
            fields[TeamFieldEnum.MaxMemberCount] = 500
            val teamService = NIMClient.getService(TeamService::class.java)
            teamService.updateTeamFields(bean.chatId, fields)
        }
    }

    /**
     * Failures and exceptions are silently ignored, so the cap stays unchanged.
     */
    override fun onFailed(code: Int) {
    }

    override fun onException(exception: Throwable?) {
    }
}

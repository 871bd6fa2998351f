// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.api.model;

import com.netease.nim.uikit.impl.cache.TeamDataCache;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the chat kit, where TeamProvider is an interface that the app can replace through
 * NimUIKit, this stub is a concrete class that reads the SDK directly.
 */
public class TeamProvider {
    /** A team of the logged-in account, else null. */
    public Team getTeamById(String teamId) {
        return TeamDataCache.getInstance().getTeamById(teamId);
    }

    /** Any team. */
    public void fetchTeamById(String teamId, SimpleCallback<Team> callback) {
        NIMClient.getService(TeamService.class).searchTeam(teamId).setCallback(UserInfoProvider.adapt(callback));
    }

    public void fetchTeamMemberList(String teamId, SimpleCallback<List<TeamMember>> callback) {
        NIMClient.getService(TeamService.class).queryMemberList(teamId).setCallback(UserInfoProvider.adapt(callback));
    }

    public List<Team> getAllTeamsByType(TeamTypeEnum type) {
        List<Team> out = new ArrayList<>();
        for (Team t : NIMClient.getService(TeamService.class).queryTeamListBlock()) if (t.getType() == type) out.add(t);
        return out;
    }
}

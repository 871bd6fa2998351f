// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

final class TeamRec implements Team {
    final String id = String.valueOf(Core.newId());
    final String creator;
    final TeamTypeEnum type;
    String name = "";
    String icon;
    String introduce;
    VerifyTypeEnum verify = VerifyTypeEnum.Apply;
    TeamInviteModeEnum inviteMode = TeamInviteModeEnum.Manager;
    TeamBeInviteModeEnum beInviteMode = TeamBeInviteModeEnum.NeedAuth;
    int limit = 200;
    final Map<String, Member> members = new LinkedHashMap<>();

    TeamRec(String creator, TeamTypeEnum type) {
        this.creator = creator;
        this.type = type;
        add(creator, TeamMemberType.Owner);
    }

    Member add(String account, TeamMemberType t) {
        Core.user(account);
        Member m = new Member(id, account, t);
        members.put(account, m);
        return m;
    }

    boolean full() {
        return members.size() >= limit;
    }

    void set(TeamFieldEnum field, Serializable v) {
        // Any field not listed here is ignored without error in this stub, while the real service
        // stores every team field it supports, such as the announcement or extension.
        switch (field) {
            case Name: name = (String) v; break;
            case ICON: icon = (String) v; break;
            case Introduce: introduce = (String) v; break;
            case VerifyType: verify = (VerifyTypeEnum) v; break;
            case InviteMode: inviteMode = (TeamInviteModeEnum) v; break;
            case BeInviteMode: beInviteMode = (TeamBeInviteModeEnum) v; break;
            case MaxMemberCount: limit = ((Number) v).intValue(); break;
        }
    }

    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    @Override public String getIcon() { return icon; }
    @Override public String getIntroduce() { return introduce; }
    @Override public String getCreator() { return creator; }
    @Override public TeamTypeEnum getType() { return type; }
    @Override public int getMemberCount() { return members.size(); }
    @Override public int getMemberLimit() { return limit; }
    @Override public boolean isMyTeam() { return Core.account != null && members.containsKey(Core.account); }
}

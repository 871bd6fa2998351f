// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.Serializable;

final class Member implements TeamMember, Serializable {
    final String tid;
    final String account;
    TeamMemberType type;
    boolean mute;

    Member(String tid, String account, TeamMemberType type) {
        this.tid = tid;
        this.account = account;
        this.type = type;
    }

    @Override public String getTid() { return tid; }
    @Override public String getAccount() { return account; }
    @Override public TeamMemberType getType() { return type; }
    @Override public boolean isMute() { return mute; }
}

// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

import java.io.Serializable;

public interface Team extends Serializable {
    String getId();

    String getName();

    String getIcon();

    String getIntroduce();

    String getCreator();

    TeamTypeEnum getType();

    int getMemberCount();

    int getMemberLimit();

    /** Whether the logged-in account is a member. */
    boolean isMyTeam();
}

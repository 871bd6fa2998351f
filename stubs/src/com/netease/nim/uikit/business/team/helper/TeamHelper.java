// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.business.team.helper;

import com.netease.nim.uikit.business.uinfo.UserInfoHelper;

public class TeamHelper {
    /** The member name shown in a team, the own account included (the stand-in has no team nicknames). */
    public static String getDisplayNameWithoutMe(String teamId, String account) {
        return UserInfoHelper.getUserName(account);
    }
}

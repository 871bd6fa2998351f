// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.business.uinfo;

import android.text.TextUtils;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

public class UserInfoHelper {
    /** The user name, else the account. */
    public static String getUserName(String account) {
        UserInfo u = NimUIKit.getUserInfoProvider().getUserInfo(account);
        return u != null && !TextUtils.isEmpty(u.getName()) ? u.getName() : account;
    }

    /** getUserName without the app IM account prefix. */
    public static String getUserNameWithoutPre(String account) {
        String name = getUserName(account);
        String pre = io.dcloud.component.common.utils.UserInfo.Companion.getInstance().getImAccountPre();
        return name != null && name.startsWith(pre) && name.length() > pre.length() ? name.substring(pre.length()) : name;
    }

    /** The title of a session: the user name, or the team name. */
    public static String getUserTitleName(String id, SessionTypeEnum sessionType) {
        if (sessionType == SessionTypeEnum.Team) {
            Team t = NimUIKit.getTeamProvider().getTeamById(id);
            return t != null && !TextUtils.isEmpty(t.getName()) ? t.getName() : id;
        }
        return getUserName(id);
    }
}

// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.business.recent;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.business.uinfo.UserInfoHelper;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TeamMemberAitHelper {
    /** Recent contact extension key: the uuids of the messages that mention the user. */
    public static final String KEY_AIT_MSG = "aitMessages";

    /** A team text message holding "@" and the account or the name of the logged-in user. */
    public static boolean isAitMessage(IMMessage message) {
        String me = NimUIKit.getAccount();
        if (message == null || me == null || message.getSessionType() != SessionTypeEnum.Team
                || message.getMsgType() != MsgTypeEnum.text || message.getContent() == null) return false;
        return message.getContent().contains("@" + me) || message.getContent().contains("@" + UserInfoHelper.getUserName(me));
    }

    public static void setRecentContactAited(RecentContact recent, Set<IMMessage> messages) {
        Map<String, Object> ext = recent.getExtension() == null ? new HashMap<>() : recent.getExtension();
        List<String> ids = new ArrayList<>();
        for (IMMessage m : messages) ids.add(m.getUuid());
        ext.put(KEY_AIT_MSG, ids);
        recent.setExtension(ext);
    }
}

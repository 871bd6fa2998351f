// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.friend.model.TeamInviteNotify;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.SystemMessage;

final class SysMsg implements SystemMessage {
    private final long id = Core.newId();
    private final long time = System.currentTimeMillis();
    private final SystemMessageType type;
    private final String from;
    private final TeamRec team;
    private final String content;

    private SysMsg(SystemMessageType type, String from, TeamRec team, String content) {
        this.type = type;
        this.from = from;
        this.team = team;
        this.content = content;
    }

    /** Puts a team system message from the logged-in account into the store of to. */
    static void send(String to, SystemMessageType type, TeamRec team, String content) {
        Core.store(to).sys.add(new SysMsg(type, Core.account, team, content));
    }

    @Override public long getMessageId() { return id; }
    @Override public SystemMessageType getType() { return type; }
    @Override public String getFromAccount() { return from; }
    @Override public String getTargetId() { return team.id; }
    @Override public String getContent() { return content; }
    @Override public long getTime() { return time; }
    @Override public Object getAttachObject() { return new TeamInviteNotify(team); }
}

// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.Map;

final class Recent implements RecentContact {
    final String id;
    final SessionTypeEnum type;
    int unread;
    Msg last;
    private Map<String, Object> extension;

    Recent(String id, SessionTypeEnum type) {
        this.id = id;
        this.type = type;
    }

    @Override public String getContactId() { return id; }
    @Override public SessionTypeEnum getSessionType() { return type; }
    @Override public int getUnreadCount() { return unread; }
    @Override public String getRecentMessageId() { return last == null ? null : last.uuid; }
    @Override public String getFromAccount() { return last == null ? null : last.from; }
    @Override public MsgTypeEnum getMsgType() { return last == null ? MsgTypeEnum.undef : last.type; }
    @Override public String getContent() { return last == null ? "" : last.content; }
    @Override public MsgAttachment getAttachment() { return last == null ? null : last.attachment; }
    @Override public long getTime() { return last == null ? 0 : last.time; }
    @Override public Map<String, Object> getExtension() { return extension; }
    @Override public void setExtension(Map<String, Object> extension) { this.extension = extension; }
}

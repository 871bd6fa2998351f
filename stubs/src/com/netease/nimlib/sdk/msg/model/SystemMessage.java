// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SystemMessageType;

public interface SystemMessage {
    long getMessageId();

    SystemMessageType getType();

    String getFromAccount();

    /** The team id for team messages. */
    String getTargetId();

    String getContent();

    long getTime();

    /** A TeamInviteNotify for the team types. */
    Object getAttachObject();
}

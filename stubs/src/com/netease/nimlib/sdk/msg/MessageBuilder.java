// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.impl.Msg;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.util.UUID;

public class MessageBuilder {
    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        return new Msg(sessionId, sessionType, MsgTypeEnum.text, text, null, 0);
    }

    public static IMMessage createFileMessage(String sessionId, SessionTypeEnum sessionType, File file, String displayName) {
        return new Msg(sessionId, sessionType, MsgTypeEnum.file, null, new FileAttachment(file, displayName, name()), 0);
    }

    /**
     * Unlike the real SDK, which also records the picture's width and height, this stub keeps only
     * the file, taking its own name as display name.
     */
    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file) {
        return new Msg(sessionId, sessionType, MsgTypeEnum.image, null, new ImageAttachment(file, file.getName(), name()), 0);
    }

    public static IMMessage createCustomMessage(String sessionId, SessionTypeEnum sessionType, String content, MsgAttachment attachment) {
        return new Msg(sessionId, sessionType, MsgTypeEnum.custom, content, attachment, 0);
    }

    /** A notice line in the session (set its text with setContent). */
    public static IMMessage createTipMessage(String sessionId, SessionTypeEnum sessionType) {
        return new Msg(sessionId, sessionType, MsgTypeEnum.tip, null, null, 0);
    }

    /** Not for sending: an anchor of the given time for the history queries. */
    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        return new Msg(sessionId, sessionType, MsgTypeEnum.undef, null, null, time);
    }

    private static String name() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

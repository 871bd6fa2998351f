/*
 * init registers custom rows for file and question-list attachments, and sets the common
 * one-to-one and team customizations, whose actions become the chat input panel's buttons. The
 * start methods pass straight to NimUIKit. getDefaultDigest turns a message into one line: text
 * and tips unchanged, known types as a bracketed label from resources, and other types their
 * content or an unsupported label. DemoPushContentProvider uses getDefaultDigest for push text
 * too.
 */
package net.gardavex.nim.session;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.SessionCustomization;
import com.netease.nim.uikit.business.extension.QAAttachment;
import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Arrays;

import net.gardavex.nim.R;
import net.gardavex.nim.session.action.AckMessageAction;
import net.gardavex.nim.session.action.FileAction;
import net.gardavex.nim.session.viewholder.MsgViewHolderFile;
import net.gardavex.nim.session.viewholder.MsgViewHolderQA;

/** The app's chat windows: what they show and offer, and how they are opened. */
public class SessionHelper {

    /**
     * File and question-list messages get their own rows. Both chats can send a file; team chats
     * can also send a message that asks for read receipts.
     */
    public static void init() {
        NimUIKit.registerMsgItemViewHolder(FileAttachment.class, MsgViewHolderFile.class);
        NimUIKit.registerMsgItemViewHolder(QAAttachment.class, MsgViewHolderQA.class);
        // Each customization gets its own action instances.
        NimUIKit.setCommonP2PSessionCustomization(customization(new FileAction()));
        NimUIKit.setCommonTeamSessionCustomization(customization(new FileAction(), new AckMessageAction()));
    }

    private static SessionCustomization customization(BaseAction... actions) {
        SessionCustomization customization = new SessionCustomization();
        // Copied into an ArrayList, which can grow, unlike the fixed-size Arrays.asList.
        customization.actions = new ArrayList<>(Arrays.asList(actions));
        return customization;
    }

    public static void startP2PSession(Context context, String account) {
        NimUIKit.startP2PSession(context, account);
    }

    public static void startTeamSession(Context context, String teamId) {
        NimUIKit.startTeamSession(context, teamId);
    }

    /** One line for a message in lists and pushes: the text, else its type in brackets. */
    public static String getDefaultDigest(Context context, IMMessage message) {
        return getDefaultDigest(context, message.getMsgType(), message.getContent());
    }

    public static String getDefaultDigest(Context context, MsgTypeEnum type, String content) {
        int label;
        switch (type) {
            case text:
            case tip:
                // Returned as is, even when empty or null.
                return content;
            case image:
                label = R.string.image;
                break;
            case video:
                label = R.string.video;
                break;
            case audio:
                label = R.string.msg_type_audio;
                break;
            case location:
                label = R.string.location_messge;
                break;
            case file:
                label = R.string.input_panel_file;
                break;
            case notification:
                label = R.string.notice;
                break;
            // For a type not listed above: content "Hello" gives "Hello", and empty or null
            // content gives the unsupported label in brackets.
            default:
                if (!TextUtils.isEmpty(content)) {
                    return content;
                }
                label = R.string.news_not_support;
        }
        // For example, an image gives "[" + the R.string.image text + "]".
        return "[" + context.getString(label) + "]";
    }
}

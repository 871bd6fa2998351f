// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.api;

import android.content.Context;
import android.content.Intent;

import com.netease.nim.uikit.api.model.CustomPushContentProvider;
import com.netease.nim.uikit.api.model.OnlineStateContentProvider;
import com.netease.nim.uikit.api.model.SessionCustomization;
import com.netease.nim.uikit.api.model.TeamProvider;
import com.netease.nim.uikit.api.model.UserInfoProvider;
import com.netease.nim.uikit.business.session.activity.MessageActivity;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.HashMap;
import java.util.Map;

public final class NimUIKit {
    private static Context context;
    private static UIKitOptions options = new UIKitOptions();
    private static final UserInfoProvider userInfoProvider = new UserInfoProvider();
    private static final TeamProvider teamProvider = new TeamProvider();
    private static CustomPushContentProvider pushContentProvider;
    private static OnlineStateContentProvider onlineStateContentProvider;
    private static final Map<SessionTypeEnum, SessionCustomization> customizations = new HashMap<>();
    private static final Map<Class<?>, Class<? extends MsgViewHolderBase>> viewHolders = new HashMap<>();

    public static void init(Context c, UIKitOptions o) {
        context = c.getApplicationContext();
        if (o != null) options = o;
    }

    public static boolean isInitComplete() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }

    public static UIKitOptions getOptions() {
        return options;
    }

    public static AbortableFuture<LoginInfo> login(LoginInfo info, RequestCallback<LoginInfo> callback) {
        // The caller's callback goes straight onto the SDK future here, while the kit wraps it so
        // that a successful login also records the account and builds its data caches before the
        // callback runs.
        AbortableFuture<LoginInfo> f = NIMClient.getService(AuthService.class).login(info);
        f.setCallback(callback);
        return f;
    }

    /** The logged-in account, or null. */
    public static String getAccount() {
        return NIMClient.getCurrentAccount();
    }

    public static UserInfoProvider getUserInfoProvider() {
        return userInfoProvider;
    }

    public static TeamProvider getTeamProvider() {
        return teamProvider;
    }

    public static void setCustomPushContentProvider(CustomPushContentProvider provider) {
        pushContentProvider = provider;
    }

    public static CustomPushContentProvider getCustomPushContentProvider() {
        return pushContentProvider;
    }

    public static void setOnlineStateContentProvider(OnlineStateContentProvider provider) {
        onlineStateContentProvider = provider;
    }

    public static OnlineStateContentProvider getOnlineStateContentProvider() {
        return onlineStateContentProvider;
    }

    public static void setCommonP2PSessionCustomization(SessionCustomization customization) {
        customizations.put(SessionTypeEnum.P2P, customization);
    }

    public static void setCommonTeamSessionCustomization(SessionCustomization customization) {
        customizations.put(SessionTypeEnum.Team, customization);
    }

    public static SessionCustomization getSessionCustomization(SessionTypeEnum type) {
        return customizations.get(type);
    }

    /** The chat window shows messages with an attachment of this class through the holder. */
    public static void registerMsgItemViewHolder(Class<? extends MsgAttachment> attach, Class<? extends MsgViewHolderBase> holder) {
        viewHolders.put(attach, holder);
    }

    public static Class<? extends MsgViewHolderBase> getMsgItemViewHolder(MsgAttachment attachment) {
        // Only the attachment's exact class matches in this stub, and an unregistered class gives
        // null, whereas the kit also looks through the attachment's superclasses for a registered
        // holder.
        return attachment == null ? null : viewHolders.get(attachment.getClass());
    }

    public static void startP2PSession(Context c, String account) {
        startSession(c, account, SessionTypeEnum.P2P);
    }

    public static void startTeamSession(Context c, String teamId) {
        startSession(c, teamId, SessionTypeEnum.Team);
    }

    private static void startSession(Context c, String id, SessionTypeEnum type) {
        Intent intent = new Intent(c, MessageActivity.class)
                .putExtra(MessageActivity.EXTRA_ACCOUNT, id).putExtra(MessageActivity.EXTRA_TYPE, type);
        if (!(c instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }
}

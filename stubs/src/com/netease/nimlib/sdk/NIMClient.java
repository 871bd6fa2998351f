// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.impl.Core;
import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {
    /** Logs in at once when loginInfo holds an account and token (auto-login). */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        Core.init(context, loginInfo, options);
    }

    public static <T> T getService(Class<T> clazz) {
        return Core.service(clazz);
    }

    /** The logged-in account, or null. */
    public static String getCurrentAccount() {
        return Core.account();
    }

    public static StatusCode getStatus() {
        return Core.status;
    }

    public static void toggleNotification(boolean on) {
        Core.notify = on;
    }

    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
        Core.notifyConfig = config;
    }
}

package net.gardavex.nim;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;

import java.io.File;

/** The IM SDK options of the app: where it keeps its files and how it notifies. */
public class NimSDKOptionConfig {

    public static SDKOptions getSDKOptions(Context context) {
        SDKOptions options = new SDKOptions();
        options.sdkStorageRootPath = getAppCacheDir(context);
        options.statusBarNotificationConfig = loadStatusBarNotificationConfig(context);
        return options;
    }

    /** The SDK's storage root: "nim" in the external cache dir, else in the internal one. */
    public static String getAppCacheDir(Context context) {
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, "nim").getPath();
    }

    /**
     * Ring and vibrate, the app icon, and a tap opens the launcher screen, which routes the
     * notified session (see SplashActivity). Kept in DemoCache as the default settings.
     */
    private static StatusBarNotificationConfig loadStatusBarNotificationConfig(Context context) {
        StatusBarNotificationConfig config = new StatusBarNotificationConfig();
        config.notificationSmallIconId = context.getApplicationInfo().icon;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName entrance = launch == null ? null : launch.getComponent();
        if (entrance != null) {
            try {
                config.notificationEntrance = Class.forName(entrance.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // no entrance: a tap only clears the notification
            }
        }
        DemoCache.setNotificationConfig(config);
        return config;
    }
}

/*
 * Stores a notification on/off flag and, as one JSON string, five fields of the notification
 * config. setStatusConfig writes those fields, and getStatusConfig rebuilds a config from them;
 * other config fields keep the defaults of a new object.
 */
package net.gardavex.nim.config.preference;

import android.text.TextUtils;

import com.netease.nimlib.sdk.StatusBarNotificationConfig;

import org.json.JSONException;
import org.json.JSONObject;

/** The user's IM notification settings, kept with the stored account (Preferences). */
public class UserPreferences {
    private static final String KEY_NOTIFICATION_TOGGLE = "notification_toggle";
    private static final String KEY_STATUS_BAR_CONFIG = "status_bar_config";

    /** Whether IM notifications are on; on until the user turns them off. */
    public static boolean getNotificationToggle() {
        return Preferences.getSharedPreferences().getBoolean(KEY_NOTIFICATION_TOGGLE, true);
    }

    /** The stored settings, or null when none were stored yet. */
    public static StatusBarNotificationConfig getStatusConfig() {
        String json = Preferences.getSharedPreferences().getString(KEY_STATUS_BAR_CONFIG, null);
        // Covers both a missing key and an empty string.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            StatusBarNotificationConfig config = new StatusBarNotificationConfig();
            // getBoolean and getInt throw when a key is missing, so partial JSON gives null rather
            // than a partial config.
            config.ring = o.getBoolean("ring");
            config.vibrate = o.getBoolean("vibrate");
            config.hideContent = o.getBoolean("hideContent");
            config.notificationSmallIconId = o.getInt("smallIcon");
            // optString gives "" for a missing key, matching the "" that setStatusConfig writes
            // when there is no entrance.
            String entrance = o.optString("entrance");
            if (!entrance.isEmpty()) {
                config.notificationEntrance = Class.forName(entrance).asSubclass(android.app.Activity.class);
            }
            return config;
        } catch (JSONException | ClassNotFoundException e) {
            return null;
        }
    }

    public static void setStatusConfig(StatusBarNotificationConfig config) {
        try {
            // getName stores the class's full name, which Class.forName can load again.
            JSONObject o = new JSONObject()
                    .put("ring", config.ring)
                    .put("vibrate", config.vibrate)
                    .put("hideContent", config.hideContent)
                    .put("smallIcon", config.notificationSmallIconId)
                    .put("entrance", config.notificationEntrance == null ? "" : config.notificationEntrance.getName());
            Preferences.getSharedPreferences().edit().putString(KEY_STATUS_BAR_CONFIG, o.toString()).apply();
        } catch (JSONException e) {
            // Rethrown unchecked, so callers do not handle JSONException.
            throw new IllegalStateException(e);
        }
    }
}

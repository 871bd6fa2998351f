/*
 * Keeps the account and token as strings in the private "nim" preferences file. The file is
 * reached through DemoCache's context, so DemoCache.setContext must run before any call here.
 */
package net.gardavex.nim.config.preference;

import android.content.Context;
import android.content.SharedPreferences;

import net.gardavex.nim.DemoCache;

/** The stored IM account and token, read at start for the IM auto-login. */
public class Preferences {
    private static final String KEY_USER_ACCOUNT = "account";
    private static final String KEY_USER_TOKEN = "token";

    public static void saveUserAccount(String account) {
        save(KEY_USER_ACCOUNT, account);
    }

    public static String getUserAccount() {
        return get(KEY_USER_ACCOUNT);
    }

    public static void saveUserToken(String token) {
        save(KEY_USER_TOKEN, token);
    }

    public static String getUserToken() {
        return get(KEY_USER_TOKEN);
    }

    private static void save(String key, String value) {
        // apply writes to disk in the background; reads in this process see the new value at once.
        getSharedPreferences().edit().putString(key, value).apply();
    }

    private static String get(String key) {
        // Null when the key was never saved.
        return getSharedPreferences().getString(key, null);
    }

    /**
     * Package-private so UserPreferences uses the same file.
     */
    static SharedPreferences getSharedPreferences() {
        return DemoCache.getContext().getSharedPreferences("nim", Context.MODE_PRIVATE);
    }
}

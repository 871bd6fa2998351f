package net.gardavex.nim.login;

import net.gardavex.nim.DemoCache;

/** Clears the app's IM state on logout; callers then log out of the SDK. */
public class LogoutHelper {
    public static void logout() {
        DemoCache.setAccount(null);
    }
}

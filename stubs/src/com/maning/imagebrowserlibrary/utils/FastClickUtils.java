// Stand-in for MNImageBrowser (com.maning.imagebrowserlibrary): tells a repeated click within
// 1 second of the last accepted one.
package com.maning.imagebrowserlibrary.utils;

import android.os.SystemClock;

public class FastClickUtils {
    private static final long MIN_INTERVAL_MS = 1000;
    private static long lastClick;

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClick != 0 && now - lastClick < MIN_INTERVAL_MS) return true;
        lastClick = now;
        return false;
    }
}

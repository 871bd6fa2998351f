// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.business.contact.core.query;

import android.content.Context;

/** Chinese to pinyin for contact search; the stand-in only records init. */
public class PinYin {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean validate() {
        return context != null;
    }
}

// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.util.storage;

import android.content.Context;

import com.netease.nim.uikit.api.NimUIKit;

import java.io.File;

/** Files of the kit under UIKitOptions.appCacheDir (else the app external cache dir). */
public class StorageUtil {
    /** The root directory, ending with "/". */
    public static String getAppCachePath(Context context) {
        String dir = NimUIKit.getOptions().appCacheDir;
        File root = dir != null ? new File(dir) : context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        root.mkdirs();
        return root.getPath() + "/";
    }

    public static String getWritePath(String fileName, StorageType type) {
        File d = new File(getAppCachePath(NimUIKit.getContext()) + type.getStoragePath());
        d.mkdirs();
        return new File(d, fileName).getPath();
    }
}

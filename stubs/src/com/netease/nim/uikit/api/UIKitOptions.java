// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.api;

public class UIKitOptions {
    /** Root of the kit files (StorageUtil); null: the app external cache dir. */
    public String appCacheDir;
}

// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.util.storage;

public enum StorageType {
    TYPE_IMAGE("image/"), TYPE_THUMB_IMAGE("thumb/");

    private final String dir;

    StorageType(String dir) {
        this.dir = dir;
    }

    public String getStoragePath() {
        return dir;
    }
}

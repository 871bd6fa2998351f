// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.api.model;

public interface SimpleCallback<T> {
    /** code is the SDK response code (200 on success). */
    void onResult(boolean success, T result, int code);
}

// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    /** The callback runs on the main looper. */
    void setCallback(RequestCallback<T> callback);
}

// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.ResponseCode;

/** The outcome of a call that has already run; the callback gets it on the main looper. */
final class Future<T> implements AbortableFuture<T> {
    private final T result;
    private final int code;
    private volatile boolean aborted;

    private Future(T result, int code) {
        this.result = result;
        this.code = code;
    }

    static <T> Future<T> ok(T result) {
        return new Future<>(result, ResponseCode.RES_SUCCESS);
    }

    static <T> Future<T> fail(int code) {
        return new Future<>(null, code);
    }

    @Override
    public void setCallback(final RequestCallback<T> callback) {
        if (callback == null) return;
        Core.main.post(() -> {
            if (aborted) return;
            if (code == ResponseCode.RES_SUCCESS) callback.onSuccess(result);
            else callback.onFailed(code);
        });
    }

    @Override
    public boolean abort() {
        aborted = true;
        return true;
    }
}

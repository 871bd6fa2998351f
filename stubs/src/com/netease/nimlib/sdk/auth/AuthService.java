// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

public interface AuthService {
    /** Fails with 302 when the account or token is empty. */
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}

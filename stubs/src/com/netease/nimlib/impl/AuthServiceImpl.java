// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;

/** Any account with a non-empty token logs in: the tokens come from the app server. */
final class AuthServiceImpl implements AuthService, AuthServiceObserver {
    @Override
    public AbortableFuture<LoginInfo> login(LoginInfo info) {
        if (info == null || info.getAccount() == null || info.getAccount().isEmpty()
                || info.getToken() == null || info.getToken().isEmpty()) {
            return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        }
        Core.login(info.getAccount());
        return Future.ok(info);
    }

    @Override
    public void logout() {
        Core.logout();
    }

    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        Core.observe("online", observer, register);
    }
}

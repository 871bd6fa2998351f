// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.api.model;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

import java.util.Collections;
import java.util.List;

public class UserInfoProvider {
    /** Null for a user the SDK has not seen. */
    public UserInfo getUserInfo(String account) {
        return NIMClient.getService(UserService.class).getUserInfo(account);
    }

    /** Succeeds with null for an unknown user. */
    public void getUserInfoAsync(String account, final SimpleCallback<UserInfo> callback) {
        NIMClient.getService(UserService.class).fetchUserInfo(Collections.singletonList(account))
                .setCallback(new RequestCallbackWrapper<List<UserInfo>>() {
                    @Override
                    public void onResult(int code, List<UserInfo> result, Throwable exception) {
                        callback.onResult(code == 200, result == null || result.isEmpty() ? null : result.get(0), code);
                    }
                });
    }

    static <T> RequestCallbackWrapper<T> adapt(final SimpleCallback<T> callback) {
        return new RequestCallbackWrapper<T>() {
            @Override
            public void onResult(int code, T result, Throwable exception) {
                callback.onResult(code == 200, result, code);
            }
        };
    }
}

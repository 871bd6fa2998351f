// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class UserServiceImpl implements UserService {
    @Override
    public UserInfo getUserInfo(String account) {
        return Core.users.get(account);
    }

    /**
     * Answers only from accounts already held in memory and drops unknown ones, while the real SDK
     * fetches the user data from its server.
     */
    @Override
    public InvocationFuture<List<UserInfo>> fetchUserInfo(List<String> accounts) {
        List<UserInfo> out = new ArrayList<>();
        for (String a : accounts) if (Core.users.containsKey(a)) out.add(Core.users.get(a));
        return Future.ok(out);
    }

    @Override
    public InvocationFuture<Void> updateUserInfo(Map<UserInfoFieldEnum, Object> fields) {
        if (Core.account == null) return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        UserRec u = Core.user(Core.account);
        for (Map.Entry<UserInfoFieldEnum, Object> e : fields.entrySet()) {
            String v = e.getValue() == null ? null : e.getValue().toString();
            if (e.getKey() == UserInfoFieldEnum.Name) u.name = v;
            else u.avatar = v;
        }
        return Future.ok(null);
    }
}

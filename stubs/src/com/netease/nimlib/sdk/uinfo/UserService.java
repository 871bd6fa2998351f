// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

import java.util.List;
import java.util.Map;

/** Users are the accounts seen by the SDK: logged in, team members, message parties. */
public interface UserService {
    /** Null for an account never seen. */
    UserInfo getUserInfo(String account);

    /** The known users among the accounts. */
    InvocationFuture<List<UserInfo>> fetchUserInfo(List<String> accounts);

    /** Updates the logged-in user. */
    InvocationFuture<Void> updateUserInfo(Map<UserInfoFieldEnum, Object> fields);
}

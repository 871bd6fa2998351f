// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.uinfo.model.UserInfo;

final class UserRec implements UserInfo {
    final String account;
    String name;
    String avatar;

    UserRec(String account) {
        this.account = account;
    }

    @Override public String getAccount() { return account; }
    @Override public String getName() { return name; }
    @Override public String getAvatar() { return avatar; }
}

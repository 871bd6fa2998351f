// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.uinfo.constant;

/** Values are Strings. */
public enum UserInfoFieldEnum {
    Name, AVATAR
}

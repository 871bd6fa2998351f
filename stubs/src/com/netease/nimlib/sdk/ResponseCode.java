// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk;

public interface ResponseCode {
    short RES_SUCCESS = 200;
    short RES_EUNAUTHORIZED = 302;
    short RES_ENONEXIST = 404;
    short RES_EPARAM = 414;
    short RES_ETEAM_LIMIT = 801;
    short RES_ETEAM_ENACCESS = 802;
    short RES_ETEAM_NOT_EXIST = 803;
    short RES_ETEAM_NOT_MEMBER = 804;
    short RES_ETEAM_APPLY_SUCCESS = 808;
    short RES_ETEAM_ALREADY_IN = 809;
    short RES_EXCEPTION = 1000;
}

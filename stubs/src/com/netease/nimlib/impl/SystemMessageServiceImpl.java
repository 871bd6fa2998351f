// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.msg.SystemMessageService;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.SystemMessage;

import java.util.ArrayList;
import java.util.List;

final class SystemMessageServiceImpl implements SystemMessageService {
    @Override
    public InvocationFuture<List<SystemMessage>> querySystemMessageByType(List<SystemMessageType> types, int offset, int limit) {
        Store s = Core.me();
        if (s == null) return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        List<SystemMessage> out = new ArrayList<>();
        for (int i = s.sys.size() - 1; i >= 0; i--) if (types.contains(s.sys.get(i).getType())) out.add(s.sys.get(i));
        return Future.ok(new ArrayList<>(out.subList(Math.min(offset, out.size()), Math.min(offset + limit, out.size()))));
    }

    @Override
    public void deleteSystemMessage(long messageId) {
        Store s = Core.me();
        if (s == null) return;
        for (SysMsg m : s.sys) {
            if (m.getMessageId() == messageId) {
                s.sys.remove(m);
                return;
            }
        }
    }
}

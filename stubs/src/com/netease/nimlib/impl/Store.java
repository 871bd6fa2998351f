// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.ArrayList;
import java.util.List;

/** What one account's device would hold: history (oldest first), recent contacts, system messages. */
final class Store {
    final List<Msg> msgs = new ArrayList<>();
    final List<Recent> recents = new ArrayList<>();
    final List<SysMsg> sys = new ArrayList<>();

    Recent recent(String id, SessionTypeEnum type, boolean create) {
        for (Recent r : recents) if (r.id.equals(id) && r.type == type) return r;
        if (!create) return null;
        Recent r = new Recent(id, type);
        recents.add(r);
        return r;
    }

    List<Msg> session(String id, SessionTypeEnum type) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : msgs) if (m.sessionId.equals(id) && m.sessionType == type) out.add(m);
        return out;
    }
}

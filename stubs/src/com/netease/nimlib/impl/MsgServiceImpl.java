// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import android.net.Uri;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sending writes the message straight into the in-process store of every party in this stub: the
 * sender keeps its own object and each other account gets a copy, with observers fired only for
 * the logged-in account. The real SDK instead hands the message to the cloud service, and each
 * recipient's own client stores it.
 */
final class MsgServiceImpl implements MsgService, MsgServiceObserve {
    @Override
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        Msg m = (Msg) message;
        String me = Core.account;
        if (me == null) return failed(m, ResponseCode.RES_EUNAUTHORIZED);
        if (m.from == null) m.from = me;
        m.time = System.currentTimeMillis();
        Set<String> parties = new LinkedHashSet<>();
        if (m.sessionType == SessionTypeEnum.Team) {
            TeamRec t = Core.teams.get(m.sessionId);
            if (t == null) return failed(m, ResponseCode.RES_ETEAM_NOT_EXIST);
            Member sender = t.members.get(m.from);
            if (sender == null) return failed(m, ResponseCode.RES_ETEAM_NOT_MEMBER);
            if (sender.mute) return failed(m, ResponseCode.RES_ETEAM_ENACCESS);
            parties.addAll(t.members.keySet());
        } else {
            parties.add(m.from);
            parties.add(m.from.equals(m.sessionId) ? me : m.sessionId);
        }
        if (m.attachment instanceof FileAttachment && !upload((FileAttachment) m.attachment)) {
            return failed(m, ResponseCode.RES_ENONEXIST);
        }
        m.status = MsgStatusEnum.success;
        for (String p : parties) {
            String session = m.sessionType == SessionTypeEnum.Team ? m.sessionId
                    : p.equals(m.from) ? (parties.size() == 1 ? p : other(parties, p)) : m.from;
            MsgDirectionEnum d = p.equals(m.from) ? MsgDirectionEnum.Out : MsgDirectionEnum.In;
            Msg copy = p.equals(me) ? m : m.copyFor(session, d);
            if (p.equals(me)) {
                m.sessionId = session;
                m.direct = d;
            }
            Core.user(p);
            store(p, copy);
        }
        if (m.direct == MsgDirectionEnum.Out) Core.fire("status", m);
        return Future.ok(null);
    }

    private static String other(Set<String> parties, String p) {
        for (String s : parties) if (!s.equals(p)) return s;
        return p;
    }

    /** Puts the file where the other parties can fetch it (url). */
    private static boolean upload(FileAttachment a) {
        if (a.getUrl() != null) return true;
        if (a.getPath() == null) return false;
        // The upload in this stub is a copy into a local folder, and the url is a file URI; the
        // real SDK uploads to its cloud storage and sets a web url.
        String dst = Core.dir("server") + "/" + a.getFileName();
        if (!Core.copy(a.getPath(), dst)) return false;
        a.setUrl(Uri.fromFile(new File(dst)).toString());
        return true;
    }

    private static Future<Void> failed(Msg m, int code) {
        m.status = MsgStatusEnum.fail;
        Core.fire("status", m);
        return Future.fail(code);
    }

    /** Adds the message to the history and recent contact of account; reports it if logged in. */
    private static void store(String account, Msg m) {
        Store s = Core.store(account);
        s.msgs.add(m);
        Recent r = s.recent(m.sessionId, m.sessionType, true);
        r.last = m;
        if (m.countsUnread()) r.unread++;
        if (account.equals(Core.account)) {
            Core.fire("recent", Collections.singletonList((RecentContact) r));
            if (m.direct == MsgDirectionEnum.In) Core.fire("receive", Collections.singletonList((IMMessage) m));
        }
    }

    @Override
    public InvocationFuture<Void> saveMessageToLocal(IMMessage message, boolean notify) {
        Msg m = (Msg) message;
        if (Core.account == null) return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        if (m.from == null) m.from = Core.account;
        if (m.time == 0) m.time = System.currentTimeMillis();
        Store s = Core.me();
        s.msgs.add(m);
        Recent r = s.recent(m.sessionId, m.sessionType, true);
        r.last = m;
        if (m.countsUnread()) r.unread++;
        Core.fire("recent", Collections.singletonList((RecentContact) r));
        if (notify) Core.fire("receive", Collections.singletonList((IMMessage) m));
        return Future.ok(null);
    }

    /** The session messages on the direction side of the anchor, oldest first, nearest limit of them. */
    private static List<IMMessage> around(IMMessage anchor, QueryDirectionEnum dir, long toTime, int limit, List<MsgTypeEnum> types) {
        Store s = Core.me();
        List<IMMessage> out = new ArrayList<>();
        if (s == null) return out;
        List<Msg> all = s.session(anchor.getSessionId(), anchor.getSessionType());
        int at = -1;
        for (int i = 0; i < all.size(); i++) if (all.get(i).uuid.equals(anchor.getUuid())) at = i;
        long t = anchor.getTime();
        for (int i = 0; i < all.size(); i++) {
            Msg m = all.get(i);
            boolean side = dir == QueryDirectionEnum.QUERY_OLD
                    ? (at >= 0 ? i < at : t == 0 || m.time < t) && (toTime == 0 || m.time >= toTime)
                    : (at >= 0 ? i > at : m.time > t) && (toTime == 0 || m.time <= toTime);
            if (side && (types == null || types.contains(m.type))) out.add(m);
        }
        int n = Math.min(limit, out.size());
        return new ArrayList<>(dir == QueryDirectionEnum.QUERY_OLD ? out.subList(out.size() - n, out.size()) : out.subList(0, n));
    }

    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        if (Core.account == null) return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        List<IMMessage> list = around(anchor, direction, 0, limit, null);
        if (!asc) Collections.reverse(list);
        return Future.ok(list);
    }

    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListByTypes(List<MsgTypeEnum> types, IMMessage anchor, long toTime, QueryDirectionEnum direction, int limit, boolean persist) {
        if (Core.account == null) return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        List<IMMessage> list = around(anchor, direction, toTime, limit, types);
        if (direction == QueryDirectionEnum.QUERY_OLD) Collections.reverse(list);
        return Future.ok(list);
    }

    @Override
    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        Store s = Core.me();
        if (s == null) return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        List<RecentContact> list = new ArrayList<>(s.recents);
        Collections.sort(list, (a, b) -> Long.compare(b.getTime(), a.getTime()));
        return Future.ok(list);
    }

    @Override
    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        Store s = Core.me();
        Recent r = s == null || account == null ? null : s.recent(account, sessionType, false);
        if (r == null || r.unread == 0) return;
        r.unread = 0;
        Core.fire("recent", Collections.singletonList((RecentContact) r));
    }

    @Override
    public void deleteRecentContact2(String account, SessionTypeEnum sessionType) {
        Store s = Core.me();
        Recent r = s == null ? null : s.recent(account, sessionType, false);
        if (r == null) return;
        s.recents.remove(r);
        Core.fire("recentDeleted", r);
    }

    @Override
    public AbortableFuture<Void> downloadAttachment(IMMessage message, boolean thumb) {
        Msg m = (Msg) message;
        if (!(m.attachment instanceof FileAttachment)) return Future.fail(ResponseCode.RES_EPARAM);
        FileAttachment a = (FileAttachment) m.attachment;
        if (thumb && !(a instanceof ImageAttachment)) return Future.fail(ResponseCode.RES_EPARAM);
        // The download in this stub copies from the local file the url points at; the real SDK
        // fetches the url over the network.
        String src = a.getUrl() == null ? null : Uri.parse(a.getUrl()).getPath();
        String dst = thumb ? a.getThumbPathForSave() : a.getPathForSave();
        boolean ok = src != null && Core.copy(src, dst);
        if (!thumb) {
            if (ok) a.setPath(dst);
            m.attachStatus = ok ? AttachStatusEnum.transferred : AttachStatusEnum.fail;
            Core.fire("status", m);
        }
        return ok ? Future.<Void>ok(null) : Future.<Void>fail(ResponseCode.RES_ENONEXIST);
    }

    @Override
    public void sendTeamMessageReceipt(IMMessage message) {
        // The receipt in this stub goes only into the shared set that
        // fetchTeamMessageReceiptDetail reads; the real SDK sends it to the service.
        if (Core.account != null && message.needMsgAck() && message.getSessionType() == SessionTypeEnum.Team
                && !Core.account.equals(message.getFromAccount())) {
            Core.acks(message.getUuid()).add(Core.account);
        }
    }

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        Core.observe("receive", observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        Core.observe("status", observer, register);
    }

    @Override
    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        Core.observe("recent", observer, register);
    }

    @Override
    public void observeRecentContactDeleted(Observer<RecentContact> observer, boolean register) {
        Core.observe("recentDeleted", observer, register);
    }
}

// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

/** Messages of the logged-in account; every call but the queries needs a login. */
public interface MsgService {
    /** Delivers to the other party or the team members; MsgServiceObserve reports it. */
    InvocationFuture<Void> sendMessage(IMMessage message, boolean resend);

    /** Stores in the own history only; notify: observeReceiveMessage reports it. */
    InvocationFuture<Void> saveMessageToLocal(IMMessage message, boolean notify);

    /**
     * Up to limit messages of the anchor session next to the anchor (excluded); an anchor not in
     * history counts by its time, time 0 being now. asc orders the result by time.
     */
    InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc);

    /**
     * Like queryMessageListEx for the given types only, up to toTime (0: no bound), nearest to
     * the anchor first. persist is ignored (all history is local).
     */
    InvocationFuture<List<IMMessage>> queryMessageListByTypes(List<MsgTypeEnum> types, IMMessage anchor, long toTime, QueryDirectionEnum direction, int limit, boolean persist);

    /** Newest first. */
    InvocationFuture<List<RecentContact>> queryRecentContacts();

    void clearUnreadCount(String account, SessionTypeEnum sessionType);

    /** Removes the recent contact (history stays); observeRecentContactDeleted reports it. */
    void deleteRecentContact2(String account, SessionTypeEnum sessionType);

    /** Fetches the file (or with thumb, its thumbnail) to the attachment path for save. */
    AbortableFuture<Void> downloadAttachment(IMMessage message, boolean thumb);

    /** Marks a received team message that needs an ack as read by the logged-in account. */
    void sendTeamMessageReceipt(IMMessage message);
}

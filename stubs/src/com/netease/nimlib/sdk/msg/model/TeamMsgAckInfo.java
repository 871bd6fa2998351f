// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.msg.model;

import java.util.List;

public class TeamMsgAckInfo {
    private final List<String> ack;
    private final List<String> unAck;

    public TeamMsgAckInfo(List<String> ack, List<String> unAck) {
        this.ack = ack;
        this.unAck = unAck;
    }

    public List<String> getAckAccountList() {
        return ack;
    }

    public List<String> getUnAckAccountList() {
        return unAck;
    }
}

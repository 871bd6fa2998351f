// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.team.constant;

/** NeedAuth: an invitee gets a TeamInvite system message and joins on acceptInvite. */
public enum TeamBeInviteModeEnum {
    NeedAuth, NoAuth
}

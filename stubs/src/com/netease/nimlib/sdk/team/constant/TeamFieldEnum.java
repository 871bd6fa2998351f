// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.team.constant;

/** Values: Name, ICON, Introduce: String; MaxMemberCount: Integer; the others their enum. */
public enum TeamFieldEnum {
    Name, ICON, Introduce, VerifyType, InviteMode, BeInviteMode, MaxMemberCount
}

// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.team.constant;

/** How applyJoinTeam is handled: Free joins at once, Apply waits for a manager, Private refuses. */
public enum VerifyTypeEnum {
    Free, Apply, Private
}

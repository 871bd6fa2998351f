// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.TeamMsgAckInfo;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Teams. Failures: 801 full, 802 no right (or muted), 803 no such team, 804 not a member,
 * 808 apply sent (waits for a manager), 809 already a member.
 */
public interface TeamService {
    /** The creator is owner; the other members join, or are invited (TeamBeInviteModeEnum.NeedAuth). */
    InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields, TeamTypeEnum type, String postscript, List<String> members);

    /** The teams of the logged-in account. */
    List<Team> queryTeamListBlock();

    InvocationFuture<List<Team>> queryTeamList();

    /** The team if the logged-in account is a member, else null. */
    Team queryTeamBlock(String teamId);

    /** Any team, member or not. */
    InvocationFuture<Team> searchTeam(String teamId);

    InvocationFuture<List<TeamMember>> queryMemberList(String teamId);

    InvocationFuture<Void> updateTeam(String teamId, TeamFieldEnum field, Serializable value);

    InvocationFuture<Void> updateTeamFields(String teamId, Map<TeamFieldEnum, Serializable> fields);

    /** Joins at once (VerifyTypeEnum.Free) or sends the managers an ApplyJoinTeam message (fails 808). */
    InvocationFuture<Team> applyJoinTeam(String teamId, String postscript);

    InvocationFuture<Void> passApply(String teamId, String account);

    InvocationFuture<Void> rejectApply(String teamId, String account, String reason);

    InvocationFuture<Void> acceptInvite(String teamId, String inviter);

    InvocationFuture<Void> declineInvite(String teamId, String inviter, String reason);

    /** The owner cannot quit (802). */
    InvocationFuture<Void> quitTeam(String teamId);

    /** Owner only. */
    InvocationFuture<Void> dismissTeam(String teamId);

    InvocationFuture<Void> removeMembers(String teamId, List<String> accounts);

    /** Owner only. */
    InvocationFuture<List<TeamMember>> addManagers(String teamId, List<String> accounts);

    InvocationFuture<List<TeamMember>> removeManagers(String teamId, List<String> accounts);

    /** A muted member cannot send to the team. */
    InvocationFuture<Void> muteTeamMember(String teamId, String account, boolean mute);

    InvocationFuture<TeamMsgAckInfo> fetchTeamMessageReceiptDetail(IMMessage message);
}

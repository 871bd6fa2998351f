// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.TeamMsgAckInfo;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Team changes in this stub act at once on the shared in-process team map, and invitations,
 * applications, rejections and declines become system messages added to the other account's store.
 * The real SDK routes these through the cloud service, which notifies each member's client. Team
 * and member observers fire here only while the logged-in account is a member.
 */
final class TeamServiceImpl implements TeamService, TeamServiceObserver {
    /** 0 when the logged-in account may manage the team (owner or, unless ownerOnly, manager), else the error. */
    private static int right(TeamRec t, boolean ownerOnly) {
        if (t == null) return ResponseCode.RES_ETEAM_NOT_EXIST;
        Member me = Core.account == null ? null : t.members.get(Core.account);
        if (me == null) return ResponseCode.RES_ETEAM_NOT_MEMBER;
        boolean ok = me.type == TeamMemberType.Owner || (!ownerOnly && me.type == TeamMemberType.Manager);
        return ok ? 0 : ResponseCode.RES_ETEAM_ENACCESS;
    }

    private static void updated(TeamRec t) {
        if (t.isMyTeam()) Core.fire("teamUpdate", Collections.singletonList((Team) t));
    }

    private static void membersChanged(TeamRec t, String key, List<TeamMember> members) {
        if (t.isMyTeam() && !members.isEmpty()) Core.fire(key, members);
    }

    @Override
    public InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields, TeamTypeEnum type, String postscript, List<String> members) {
        if (Core.account == null) return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        TeamRec t = new TeamRec(Core.account, type);
        if (fields != null) for (Map.Entry<TeamFieldEnum, Serializable> e : fields.entrySet()) t.set(e.getKey(), e.getValue());
        Core.teams.put(t.id, t);
        for (String a : members) {
            if (t.members.containsKey(a) || t.full()) continue;
            if (type == TeamTypeEnum.Advanced && t.beInviteMode == TeamBeInviteModeEnum.NeedAuth) {
                Core.user(a);
                SysMsg.send(a, SystemMessageType.TeamInvite, t, postscript);
            } else {
                t.add(a, TeamMemberType.Normal);
            }
        }
        updated(t);
        return Future.ok(new CreateTeamResult(t));
    }

    @Override
    public List<Team> queryTeamListBlock() {
        List<Team> out = new ArrayList<>();
        for (TeamRec t : Core.teams.values()) if (t.isMyTeam()) out.add(t);
        return out;
    }

    @Override
    public InvocationFuture<List<Team>> queryTeamList() {
        return Future.ok(queryTeamListBlock());
    }

    @Override
    public Team queryTeamBlock(String teamId) {
        TeamRec t = Core.teams.get(teamId);
        return t != null && t.isMyTeam() ? t : null;
    }

    @Override
    public InvocationFuture<Team> searchTeam(String teamId) {
        TeamRec t = Core.teams.get(teamId);
        return t != null ? Future.<Team>ok(t) : Future.<Team>fail(ResponseCode.RES_ETEAM_NOT_EXIST);
    }

    @Override
    public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
        TeamRec t = Core.teams.get(teamId);
        if (t == null) return Future.fail(ResponseCode.RES_ETEAM_NOT_EXIST);
        return Future.ok(new ArrayList<TeamMember>(t.members.values()));
    }

    @Override
    public InvocationFuture<Void> updateTeam(String teamId, TeamFieldEnum field, Serializable value) {
        return updateTeamFields(teamId, Collections.singletonMap(field, value));
    }

    @Override
    public InvocationFuture<Void> updateTeamFields(String teamId, Map<TeamFieldEnum, Serializable> fields) {
        TeamRec t = Core.teams.get(teamId);
        int err = right(t, false);
        if (err != 0) return Future.fail(err);
        for (Map.Entry<TeamFieldEnum, Serializable> e : fields.entrySet()) t.set(e.getKey(), e.getValue());
        updated(t);
        return Future.ok(null);
    }

    /** Adds account, or gives the reason it cannot join. */
    private static int join(TeamRec t, String account) {
        if (t == null) return ResponseCode.RES_ETEAM_NOT_EXIST;
        if (t.members.containsKey(account)) return ResponseCode.RES_ETEAM_ALREADY_IN;
        if (t.full()) return ResponseCode.RES_ETEAM_LIMIT;
        Member m = t.add(account, TeamMemberType.Normal);
        updated(t);
        membersChanged(t, "memberUpdate", Collections.singletonList((TeamMember) m));
        return 0;
    }

    @Override
    public InvocationFuture<Team> applyJoinTeam(String teamId, String postscript) {
        if (Core.account == null) return Future.fail(ResponseCode.RES_EUNAUTHORIZED);
        TeamRec t = Core.teams.get(teamId);
        if (t != null && !t.members.containsKey(Core.account) && !t.full() && t.verify != VerifyTypeEnum.Free) {
            if (t.verify == VerifyTypeEnum.Private) return Future.fail(ResponseCode.RES_ETEAM_ENACCESS);
            for (Member m : t.members.values()) {
                if (m.type != TeamMemberType.Normal) SysMsg.send(m.account, SystemMessageType.ApplyJoinTeam, t, postscript);
            }
            return Future.fail(ResponseCode.RES_ETEAM_APPLY_SUCCESS);
        }
        int err = join(t, Core.account);
        return err == 0 ? Future.<Team>ok(t) : Future.<Team>fail(err);
    }

    @Override
    public InvocationFuture<Void> passApply(String teamId, String account) {
        TeamRec t = Core.teams.get(teamId);
        int err = right(t, false);
        if (err == 0) err = join(t, account);
        return err == 0 ? Future.<Void>ok(null) : Future.<Void>fail(err);
    }

    @Override
    public InvocationFuture<Void> rejectApply(String teamId, String account, String reason) {
        TeamRec t = Core.teams.get(teamId);
        int err = right(t, false);
        if (err != 0) return Future.fail(err);
        SysMsg.send(account, SystemMessageType.RejectTeamApply, t, reason);
        return Future.ok(null);
    }

    private static boolean invited(String teamId, String inviter) {
        Store s = Core.me();
        if (s != null) {
            for (SysMsg m : s.sys) {
                if (m.getType() == SystemMessageType.TeamInvite && m.getTargetId().equals(teamId)
                        && m.getFromAccount().equals(inviter)) return true;
            }
        }
        return false;
    }

    @Override
    public InvocationFuture<Void> acceptInvite(String teamId, String inviter) {
        if (!invited(teamId, inviter)) return Future.fail(ResponseCode.RES_ETEAM_ENACCESS);
        int err = join(Core.teams.get(teamId), Core.account);
        return err == 0 ? Future.<Void>ok(null) : Future.<Void>fail(err);
    }

    @Override
    public InvocationFuture<Void> declineInvite(String teamId, String inviter, String reason) {
        TeamRec t = Core.teams.get(teamId);
        if (t == null) return Future.fail(ResponseCode.RES_ETEAM_NOT_EXIST);
        if (!invited(teamId, inviter)) return Future.fail(ResponseCode.RES_ETEAM_ENACCESS);
        SysMsg.send(inviter, SystemMessageType.DeclineTeamInvite, t, reason);
        return Future.ok(null);
    }

    @Override
    public InvocationFuture<Void> quitTeam(String teamId) {
        TeamRec t = Core.teams.get(teamId);
        int err = right(t, true);
        if (err == 0) return Future.fail(ResponseCode.RES_ETEAM_ENACCESS);
        if (err != ResponseCode.RES_ETEAM_ENACCESS) return Future.fail(err);
        t.members.remove(Core.account);
        Core.fire("teamRemove", t);
        return Future.ok(null);
    }

    @Override
    public InvocationFuture<Void> dismissTeam(String teamId) {
        TeamRec t = Core.teams.get(teamId);
        int err = right(t, true);
        if (err != 0) return Future.fail(err);
        Core.teams.remove(teamId);
        t.members.clear();
        Core.fire("teamRemove", t);
        return Future.ok(null);
    }

    @Override
    public InvocationFuture<Void> removeMembers(String teamId, List<String> accounts) {
        TeamRec t = Core.teams.get(teamId);
        int err = right(t, false);
        if (err != 0) return Future.fail(err);
        List<TeamMember> gone = new ArrayList<>();
        for (String a : accounts) {
            Member m = t.members.get(a);
            if (m != null && m.type != TeamMemberType.Owner) gone.add(t.members.remove(a));
        }
        membersChanged(t, "memberRemove", gone);
        updated(t);
        return Future.ok(null);
    }

    private static InvocationFuture<List<TeamMember>> setType(String teamId, List<String> accounts, TeamMemberType type) {
        TeamRec t = Core.teams.get(teamId);
        int err = right(t, true);
        if (err != 0) return Future.fail(err);
        List<TeamMember> changed = new ArrayList<>();
        for (String a : accounts) {
            Member m = t.members.get(a);
            if (m != null && m.type != TeamMemberType.Owner) {
                m.type = type;
                changed.add(m);
            }
        }
        membersChanged(t, "memberUpdate", changed);
        return Future.ok(changed);
    }

    @Override
    public InvocationFuture<List<TeamMember>> addManagers(String teamId, List<String> accounts) {
        return setType(teamId, accounts, TeamMemberType.Manager);
    }

    @Override
    public InvocationFuture<List<TeamMember>> removeManagers(String teamId, List<String> accounts) {
        return setType(teamId, accounts, TeamMemberType.Normal);
    }

    @Override
    public InvocationFuture<Void> muteTeamMember(String teamId, String account, boolean mute) {
        TeamRec t = Core.teams.get(teamId);
        int err = right(t, false);
        if (err != 0) return Future.fail(err);
        Member m = t.members.get(account);
        if (m == null) return Future.fail(ResponseCode.RES_ETEAM_NOT_MEMBER);
        m.mute = mute;
        membersChanged(t, "memberUpdate", Collections.singletonList((TeamMember) m));
        return Future.ok(null);
    }

    @Override
    public InvocationFuture<TeamMsgAckInfo> fetchTeamMessageReceiptDetail(IMMessage message) {
        TeamRec t = Core.teams.get(message.getSessionId());
        if (t == null) return Future.fail(ResponseCode.RES_ETEAM_NOT_EXIST);
        Set<String> read = Core.acks(message.getUuid());
        List<String> ack = new ArrayList<>();
        List<String> unAck = new ArrayList<>();
        for (String a : t.members.keySet()) {
            if (!a.equals(message.getFromAccount())) (read.contains(a) ? ack : unAck).add(a);
        }
        return Future.ok(new TeamMsgAckInfo(ack, unAck));
    }

    @Override
    public void observeTeamUpdate(Observer<List<Team>> observer, boolean register) {
        Core.observe("teamUpdate", observer, register);
    }

    @Override
    public void observeTeamRemove(Observer<Team> observer, boolean register) {
        Core.observe("teamRemove", observer, register);
    }

    @Override
    public void observeMemberUpdate(Observer<List<TeamMember>> observer, boolean register) {
        Core.observe("memberUpdate", observer, register);
    }

    @Override
    public void observeMemberRemove(Observer<List<TeamMember>> observer, boolean register) {
        Core.observe("memberRemove", observer, register);
    }
}

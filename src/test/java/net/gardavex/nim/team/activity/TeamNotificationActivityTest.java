/*
 * Walks both tabs of the team notification screen. boss7 creates an advanced team that invites
 * guest7, and fan7 applies to join it. Then guest7 agrees to the invite on tab "0" and boss7
 * agrees to the request on tab "1". Each agreement is checked by its effect through TeamService
 * (the team is now known to guest7, and fan7 is among its members) and by the tab's count badge
 * being hidden.
 */
package net.gardavex.nim.team.activity;

import static net.gardavex.nim.ImTestKit.idle;
import static net.gardavex.nim.ImTestKit.login;
import static net.gardavex.nim.ImTestKit.result;
import static net.gardavex.nim.ImTestKit.rows;
import static net.gardavex.nim.ImTestKit.team;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.TeamMember;

import net.gardavex.nim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elmevex.royalq.AppTestRunner;

/** Job: accept a team invitation (invite tab) and, as the team's owner, pass a request to join (apply tab). */
@RunWith(AppTestRunner.class)
public class TeamNotificationActivityTest {
    private static TeamNotificationActivity open() {
        TeamNotificationActivity activity = Robolectric.setupActivity(TeamNotificationActivity.class);
        idle();
        return activity;
    }

    /** The only row of the tab's list: checks its text, clicks agree. */
    private static void agree(TeamNotificationActivity activity, String tab, String tips) {
        // The fragments of both tabs, tagged "0" and "1", are each searched for a list with the
        // same id, recycler_view_invite, so the lookup goes through the fragment's own view. A
        // search over the whole activity could find the other tab's list.
        View row = rows((ViewGroup) activity.getSupportFragmentManager().findFragmentByTag(tab).getView()
                .findViewById(R.id.recycler_view_invite), R.id.tv_agree).get(0);
        assertTrue(((TextView) row.findViewById(R.id.tv_tips)).getText().toString().contains(tips));
        row.findViewById(R.id.tv_agree).performClick();
        idle();
    }

    @Test
    public void acceptInviteAndPassApply() {
        login("boss7");
        String teamId = team("Club7", TeamTypeEnum.Advanced, "guest7");
        login("fan7");
        // fan7's request is made before anyone opens the screen, so it is already waiting when
        // boss7 looks at the apply tab.
        result(NIMClient.getService(TeamService.class).applyJoinTeam(teamId, "let me in"));

        login("guest7");
        TeamNotificationActivity invites = open();
        assertEquals("1", ((TextView) invites.findViewById(R.id.tv_invite_count)).getText().toString());
        agree(invites, "0", "Club7");
        assertNotNull(NIMClient.getService(TeamService.class).queryTeamBlock(teamId));
        assertEquals(View.GONE, invites.findViewById(R.id.tv_invite_count).getVisibility());

        login("boss7");
        TeamNotificationActivity applies = open();
        applies.findViewById(R.id.tv_tab_apply).performClick();
        idle();
        agree(applies, "1", "Club7");
        boolean joined = false;
        for (TeamMember m : result(NIMClient.getService(TeamService.class).queryMemberList(teamId))) joined |= m.getAccount().equals("fan7");
        assertTrue(joined);
        assertEquals(View.GONE, applies.findViewById(R.id.tv_apply_count).getVisibility());
    }
}

/*
 * Checks the screen that lists one team member's messages. The owner and ann6 take turns posting,
 * with the owner's messages placed before and after ann6's two. The screen is then opened with the
 * team id and the member account as extras. Only ann6's two messages may appear, newest first, and
 * a click on a row must start an activity carrying that message as its anchor.
 */
package net.gardavex.nim.session.activity;

import static net.gardavex.nim.ImTestKit.login;
import static net.gardavex.nim.ImTestKit.open;
import static net.gardavex.nim.ImTestKit.rows;
import static net.gardavex.nim.ImTestKit.send;
import static net.gardavex.nim.ImTestKit.team;
import static net.gardavex.nim.ImTestKit.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.netease.nim.uikit.R;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: one team member's messages, newest first, each opening the history from it. */
@RunWith(AppTestRunner.class)
public class MemberHistoryActivityTest {
    @Test
    public void listsOnlyTheMembersMessages() throws Exception {
        login("own6");
        String teamId = team("Crew6", TeamTypeEnum.Normal, "ann6");
        send(teamId, SessionTypeEnum.Team, "agenda");
        login("ann6");
        send(teamId, SessionTypeEnum.Team, "first point");
        send(teamId, SessionTypeEnum.Team, "second point");
        login("own6");
        send(teamId, SessionTypeEnum.Team, "thanks");

        // as the team member list opens it
        Activity history = open(new Intent(RuntimeEnvironment.getApplication(), MemberHistoryActivity.class)
                .putExtra("teamId", teamId).putExtra("memberAccount", "ann6"));
        ViewGroup list = history.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("second point", "first point"), texts(list, R.id.tv_content));
        assertEquals(Arrays.asList("ann6", "ann6"), texts(list, R.id.tv_name));

        // In newest-first order, row 1 is "first point", the older of ann6's two messages, which
        // is the anchor the check below expects.
        rows(list, R.id.tv_content).get(1).performClick();
        Intent display = shadowOf(history).getNextStartedActivity();
        assertEquals("first point", ((IMMessage) display.getSerializableExtra("anchor")).getContent());
    }
}

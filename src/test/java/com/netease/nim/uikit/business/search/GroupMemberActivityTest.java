/*
 * Creates a team of three members plus the owner and opens its member screen by team id. It checks
 * that names are listed in index order, that a search replaces the full list with matches, and
 * that tapping a match starts the member-history screen for that team and member.
 */
package com.netease.nim.uikit.business.search;

import static net.gardavex.nim.ImTestKit.idle;
import static net.gardavex.nim.ImTestKit.login;
import static net.gardavex.nim.ImTestKit.rows;
import static net.gardavex.nim.ImTestKit.team;
import static net.gardavex.nim.ImTestKit.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.R;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: a team's members listed in index-bar order, searched, and a found member's history opened. */
@RunWith(AppTestRunner.class)
public class GroupMemberActivityTest {
    @Test
    public void membersListedByIndexAndSearched() {
        login("own4");
        // Members are given out of order so the sort is tested, and the owner own4 is listed as a
        // fourth member.
        String teamId = team("Crew4", TeamTypeEnum.Normal, "zed4", "amy4", "mia4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMemberActivity.class).putExtra("account", teamId);
        GroupMemberActivity activity = Robolectric.buildActivity(GroupMemberActivity.class, intent).setup().get();
        idle();

        RecyclerView members = activity.findViewById(R.id.recycler_view);
        // Each name starts with a different letter, so the expected order is plain alphabetical:
        // amy4, mia4, own4, zed4.
        assertEquals(Arrays.asList("amy4", "mia4", "own4", "zed4"), texts(members, R.id.tv_name));

        ((EditText) activity.findViewById(R.id.edt_search)).setText("mi");
        assertEquals(View.GONE, activity.findViewById(R.id.fl_group_member).getVisibility());
        RecyclerView found = activity.findViewById(R.id.rv_search_result);
        assertEquals(Collections.singletonList("mia4"), texts(found, R.id.tv_name));

        rows(found, R.id.tv_name).get(0).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        // The target is compared by class name, and both the team id and the member's account must
        // travel as extras.
        assertEquals("net.gardavex.nim.session.activity.MemberHistoryActivity", history.getComponent().getClassName());
        assertEquals(teamId, history.getStringExtra("teamId"));
        assertEquals("mia4", history.getStringExtra("memberAccount"));
    }
}

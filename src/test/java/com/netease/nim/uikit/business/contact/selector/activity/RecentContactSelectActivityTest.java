/*
 * Logs into the IM SDK as a fresh account and creates recent sessions with a team, a person and
 * the account UserInfo gives for "like". It then opens the recent-contact picker and checks what
 * it lists and returns. The "like" session must be left out of the list. A tap on the team's row
 * must set RESULT_OK and put that session's id and type in the result intent.
 */
package com.netease.nim.uikit.business.contact.selector.activity;

import static net.gardavex.nim.ImTestKit.idle;
import static net.gardavex.nim.ImTestKit.login;
import static net.gardavex.nim.ImTestKit.send;
import static net.gardavex.nim.ImTestKit.team;
import static net.gardavex.nim.ImTestKit.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.netease.nim.uikit.R;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

import io.dcloud.component.common.utils.UserInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elmevex.royalq.AppTestRunner;

/** Job: pick the recent contact to forward to; the app's own service accounts are left out. */
@RunWith(AppTestRunner.class)
public class RecentContactSelectActivityTest {
    @Test
    public void listsRecentContactsAndReturnsThePick() {
        login("own8");
        String teamId = team("Room8", TeamTypeEnum.Normal, "pal8");
        send(teamId, SessionTypeEnum.Team, "to the room");
        send("pal8", SessionTypeEnum.P2P, "to pal");
        send(UserInfo.Companion.getInstance().getImAccount("like"), SessionTypeEnum.P2P, "to the like account");

        RecentContactSelectActivity activity = Robolectric.setupActivity(RecentContactSelectActivity.class);
        // Runs queued main-looper work so the list is filled before its rows are read.
        idle();
        ListView contacts = activity.findViewById(R.id.contact_list_view);
        List<String> shown = texts(contacts, 0);
        // Compared as sets, so row order does not matter, but a missing row or an extra one, such
        // as the "like" account's, fails.
        assertEquals(new HashSet<>(Arrays.asList("pal8", "Room8")), new HashSet<>(shown));

        // The tapped position is the row's index among the texts read, which matches the list
        // position while every row shows a text.
        contacts.performItemClick(null, shown.indexOf("Room8"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent picked = shadowOf(activity).getResultIntent();
        // Even a single pick comes back as a list of ids under RESULT_DATA.
        assertEquals(Collections.singletonList(teamId), picked.getStringArrayListExtra("RESULT_DATA"));
        assertEquals(SessionTypeEnum.Team, picked.getSerializableExtra("RESULT_TYPE"));
    }
}

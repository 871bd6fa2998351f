/*
 * Checks a circle's group chat. The owner creates it from the circle home, after which the server
 * binds the circle to an IM team, and a member joins that team from the same screen. The test
 * switches between the two accounts with use and logs each into IM before acting. It checks the
 * binding through the groupList API and the membership through TeamService.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.GroupBean;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.TeamMember;

import io.dcloud.component.common.utils.UserBean;

import java.util.ArrayList;
import java.util.List;

import net.gardavex.nim.ImTestKit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A circle's group chat through the IM layer: the owner creates and binds it, a member joins it from the circle's home. */
@RunWith(AppTestRunner.class)
public class CircleGroupChatTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /**
     * Accepts the latest dialog whether it is an androidx or a framework AlertDialog, since the
     * two classes each have their own getButton.
     */
    private static void confirm() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        View ok = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        click(ok);
    }

    @Test
    public void ownerCreatesGroupChatAndMemberJoinsIt() throws Exception {
        fresh();
        long n = System.nanoTime();
        String owner = "go" + n + "@mail.example", member = "gm" + n + "@mail.example";
        UserBean ownerBean = register(owner);
        tradeRecord(owner);
        // Beans are reloaded after tradeRecord and payMembership, and the later use calls take
        // these reloaded beans.
        ownerBean = reload(owner);
        String gid = circle("Talk " + n, false, 0);
        UserBean memberBean = register(member);
        payMembership(member, 1);
        memberBean = reload(member);
        join(gid);

        // The member was set up last, so the test switches back to the owner before creating the
        // chat.
        use(ownerBean, owner);
        ImTestKit.login(ownerBean.getIm_username());
        CircleHomeActivity home = openCircle("Talk " + n);
        click(home.findViewById(R.id.tv_create_group));
        confirm();
        waitFor("chat bound", home::isFinishing);
        Activity chat = next(home);
        List<GroupBean> circles = HttpManager.INSTANCE.getApiService().groupList(0, 5, null, null, null, null, null, null, null, gid)
                .blockingFirst().getData().getList();
        // The circle is looked up by gid, the last filter argument, and its chat id is the team
        // id.
        String teamId = circles.get(0).getChatId();
        assertNotNull("circle bound to a team", teamId);
        // The opened chat must be the bound team.
        assertEquals(teamId, chat.getIntent().getStringExtra("account"));

        use(memberBean, member);
        ImTestKit.login(memberBean.getIm_username());
        CircleHomeActivity memberHome = openCircle("Talk " + n);
        waitFor("join button", () -> memberHome.findViewById(R.id.tv_join_group).getVisibility() == View.VISIBLE);
        click(memberHome.findViewById(R.id.tv_join_group));
        confirm();
        // The enter button replaces the join button once the member has joined; the team's member
        // list must then hold both IM accounts.
        waitFor("in the chat", () -> memberHome.findViewById(R.id.tv_enter_group).getVisibility() == View.VISIBLE);
        List<String> accounts = new ArrayList<>();
        for (TeamMember m : ImTestKit.result(NIMClient.getService(TeamService.class).queryMemberList(teamId))) accounts.add(m.getAccount());
        assertTrue(accounts.toString(), accounts.contains(memberBean.getIm_username()) && accounts.contains(ownerBean.getIm_username()));
    }
}

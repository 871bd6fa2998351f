/*
 * Drives the circle join flow from the circle tab against the server started once for the class.
 * An owner with a trading record creates one reviewed circle and one open circle. A second user
 * then applies to the reviewed circle and joins the open one at once. The test signs the owner
 * back in, who approves the request through the circle's settings. An API query confirms the
 * reviewed circle now lists exactly that member as joined. Each register call signs in the account
 * it creates, so every screen step before use(ownerBean, owner) acts as the member.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;

import android.view.View;

import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.CircleMemberBean;

import io.dcloud.component.common.utils.UserBean;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Joining circles from the list: a reviewed circle takes an application the owner approves; an open one lets the user in. */
@RunWith(AppTestRunner.class)
public class CircleJoinTest {
    /**
     * Starts the server once, before the test registers any account against it.
     */
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    @Test
    public void applyToReviewedCircleOwnerApprovesOpenCircleJoinsAtOnce() throws Exception {
        fresh();
        // The nanoTime suffix keeps emails and circle names distinct for each run, so row lookups
        // by name do not match circles or accounts from other runs.
        long n = System.nanoTime();
        String owner = "jo" + n + "@mail.example", member = "jm" + n + "@mail.example";
        UserBean ownerBean = register(owner);
        tradeRecord(owner);
        // Reloaded after the trading record, so ownerBean holds the server's current user and can
        // be signed back in later with use().
        ownerBean = reload(owner);
        // true turns on member review, so joining takes an approval; the returned id is used for
        // the final API check.
        String reviewed = circle("Reviewed " + n, true, 0);
        circle("Open " + n, false, 0);
        UserBean memberBean = register(member);

        MainActivity main = circleTab();
        click(row(tabView(main), "Reviewed " + n));
        CircleJoinActivity apply = next(main);
        // An enabled apply button is taken as the sign that the circle's details have loaded and
        // the tap will act.
        waitFor("circle shown", () -> apply.findViewById(R.id.tv_apply).isEnabled());
        click(apply.findViewById(R.id.tv_apply));
        waitFor("application sent", () -> apply.findViewById(R.id.tv_waiting).getVisibility() == View.VISIBLE);
        // Once the application is sent, the apply button is hidden rather than just disabled.
        assertEquals(View.GONE, apply.findViewById(R.id.tv_apply).getVisibility());

        // The open circle lets the user in and shows its home.
        click(row(tabView(main), "Open " + n));
        CircleJoinActivity open = next(main);
        click(open.findViewById(R.id.tv_apply));
        // Joining the open circle finishes the join screen, and its next activity is that circle's
        // home.
        waitFor("joined", open::isFinishing);
        CircleHomeActivity openHome = next(open);
        waitFor("the circle's home", () -> ("Open " + n).equals(((android.widget.TextView) openHome.findViewById(R.id.tv_title)).getText().toString()));

        // The owner finds the application under the circle's settings and approves it.
        use(ownerBean, owner);
        MainActivity ownerMain = circleTab();
        click(row(tabView(ownerMain), "Reviewed " + n));
        CircleHomeActivity home = next(ownerMain);
        waitFor("circle loaded", () -> home.findViewById(R.id.iv_right) != null && visibleTexts(home).contains("Reviewed " + n));
        click(home.findViewById(R.id.iv_right));
        CircleSetActivity set = next(home);
        // The applications entry shows the count "1" once the member's single request is loaded.
        waitFor("one request", () -> visibleTexts(set.findViewById(R.id.ll_apply_list)).contains("1"));
        click(set.findViewById(R.id.ll_apply_list));
        MemberApplyActivity requests = next(set);
        waitFor("request listed", () -> visibleTexts(requests).contains(member.substring(0, member.indexOf('@'))));
        net.gardavex.nim.ImTestKit.laidOut(requests.getWindow().getDecorView());
        click(requests.findViewById(R.id.tv_pass));
        waitFor("approved", () -> visibleTexts(requests).contains(requests.getString(R.string.circle_passed)));

        // This asks for the first page of up to 20 "join" entries of the reviewed circle only, so
        // the open circle's join is not counted here.
        List<CircleMemberBean> joined = HttpManager.INSTANCE.getApiService().groupMember(0, 20, reviewed, "join", null).blockingFirst().getData().getList();
        assertEquals(1, joined.size());
        assertEquals(memberBean.getId(), joined.get(0).getUserId());
    }
}

/*
 * Checks both paths of the Me tab's community entry in one test. First, an unpaid user taps it and
 * gets an alert dialog. That dialog's confirm button starts the deposit screen, which carries the
 * page to open after activation. Then a newly registered level-1 member taps it and goes straight
 * to the web screen. Both paths are checked to end at the same invite page address.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.waitFor;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.dialog;
import static com.elmevex.royalq.member.AccountKit.me;
import static com.elmevex.royalq.member.AccountKit.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.dialog.NewAlertDialog;

import io.dcloud.component.common.utils.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the community entry of the Me tab: a member reaches the community page, others are asked to deposit first. */
@RunWith(AppTestRunner.class)
public class CommunityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the class's tests. Registration, payment and the membership check below
        // all go through this server.
        AppTestKit.startServer();
    }

    @Test
    public void memberReachesTheCommunityPageOthersDepositFirst() throws Exception {
        MainActivity unpaid = me();
        click(unpaid, R.id.rl_community);
        // The dialog appears asynchronously, so the check polls until the current dialog is a
        // showing NewAlertDialog. Reading its text right after the click could find no dialog yet.
        waitFor("the membership prompt", () -> dialog() instanceof NewAlertDialog && dialog().isShowing());
        assertEquals(unpaid.getString(R.string.insufficient_balance_deposit), text(dialog().findViewById(android.R.id.content), R.id.tv_message));
        click(dialog().findViewById(R.id.tv_confirm));
        Intent deposit = shadowOf(unpaid).getNextStartedActivity();
        assertEquals(com.elmevex.royalq.coin.DepositActivity.class.getName(), deposit.getComponent().getClassName());
        // The deposit intent nests a second Intent under EXTRA_CLS. The target address is read
        // from that inner intent, not from the deposit intent.
        Intent after = deposit.getParcelableExtra("EXTRA_CLS"); // the page that opens once activated
        assertEquals("https://ssr.app.example/personalcenterPage/invite", after.getStringExtra("extra_url"));
        // Finished before the account is reset, so the member part starts from a new MainActivity.
        unpaid.finish();

        AccountKit.fresh();
        String email = "cora.community@example.com";
        AccountKit.register(email, 62);
        AppTestKit.payMembership(email, 1);
        MainActivity main = AppTestKit.open(MainActivity.class);
        click(main, R.id.ll_mine);
        // Polls the shared user singleton until it reports a valid membership. A tap before that
        // would still take the unpaid path.
        waitFor("the membership", () -> UserInfo.Companion.getInstance().getUserBean().isMembershipValid());
        click(main, R.id.rl_community);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(com.elmevex.royalq.login.activity.WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://ssr.app.example/personalcenterPage/invite", page.getStringExtra("extra_url"));
        // Opens the started web screen to check that it launches, then finishes it.
        AppTestKit.open(page).finish();
    }
}

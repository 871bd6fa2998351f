package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.tap;
import static com.elmevex.royalq.transaction.TradeKit.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/**
 * Job: the team's bills from the mine tab: the reward totals of each filter (the stand-in books no reward: they come only from
 * paid activations, which it refuses), the amounts hidden and that choice kept, and a day's detail by kind of reward.
 */
@RunWith(AppTestRunner.class)
public class TeamBillTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    private static TeamBillActivity open() throws InterruptedException {
        MainActivity main = AppTestKit.open(MainActivity.class);
        tap(main.findViewById(com.royalq.royalq.R.id.ll_mine));
        tap(main.getSupportFragmentManager().findFragmentByTag("MineFragment").requireView().findViewById(R.id.rl_team_reward));
        TeamBillActivity team = AppTestKit.next(main);
        AppTestKit.waitFor("the totals", () -> !text(team, R.id.tv_total_profit).isEmpty());
        return team;
    }

    @Test
    public void teamRewardsHiddenAndShownAgain() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        TeamBillActivity team = open();
        assertEquals("0", text(team, R.id.tv_today_profit));
        assertEquals("0", text(team, R.id.tv_total_profit));
        AppTestKit.pause();
        team.findViewById(R.id.rb_invite).performClick(); // the filter's group hears it
        AppTestKit.idle();
        AppTestKit.waitFor("the invitees' rewards", () -> text(team, R.id.tv_total_profit).equals("0"));
        assertEquals(View.VISIBLE, team.findViewById(R.id.empty_view).getVisibility()); // no day with a reward

        tap(team.findViewById(R.id.tv_today_profit)); // hide the amounts
        assertEquals("********", text(team, R.id.tv_total_profit));
        AppTestKit.waitFor("the choice kept", () -> "close".equals(MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getProps().getInfo().get("rewardEyes")));
        team.finish();
        TeamBillActivity again = open();
        assertEquals("********", text(again, R.id.tv_today_profit));

        tap(again.findViewById(R.id.ll_today));
        TeamBillDetailActivity today = AppTestKit.next(again);
        AppTestKit.pass(2000);
        AppTestKit.waitFor("the day's rewards", () -> today.findViewById(R.id.empty_view) != null && today.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }
}

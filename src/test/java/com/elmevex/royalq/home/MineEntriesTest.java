/*
 * Signs in a new member with no membership and no bound key, opens the main screen's mine tab and
 * taps its twelve entries in turn. Each tap's started activity is recorded by its simple class
 * name, plus its extra_url when it carries one. That activity is then opened and finished before
 * the next tap. The recorded names are compared, in order, with the expected screens. Last, the
 * activate button is tapped, and the test checks that it starts the deposit screen.
 */
package com.elmevex.royalq.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: each entry of the mine tab opens its screen (web pages at their own address); activating without funds opens the deposit. */
@RunWith(AppTestRunner.class)
public class MineEntriesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        // No membership and no bound key: the activate check at the end relies on this user having
        // neither membership nor funds.
        HomeKit.member(false, false);
        MainActivity main = AppTestKit.open(MainActivity.class);
        HomeKit.tap(main.findViewById(R.id.ll_mine));
        // The mine tab's fragment is looked up by its tag only after the tap has shown it; every
        // entry below is found in its view.
        View mine = main.getSupportFragmentManager().findFragmentByTag("MineFragment").requireView();
        int[] entries = {R.id.ll_personal, R.id.rl_assets, R.id.rl_bind_api, R.id.rl_team_reward, R.id.rl_sync_profit, R.id.rl_mine_sync,
                R.id.rl_mine_strategy, R.id.rl_security_center, R.id.rl_setting, R.id.rl_member, R.id.rl_share, R.id.rl_service};
        List<String> opened = new ArrayList<>();
        for (int entry : entries) {
            HomeKit.tap(mine.findViewById(entry));
            // getNextStartedActivity consumes the recorded intent, so each tap's intent is read
            // once and null means this entry started nothing.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next == null) throw new AssertionError(mine.getResources().getResourceEntryName(entry) + " opened nothing after " + opened);
            // The regex drops everything up to the last dot, so ".home.PersonalActivity" becomes
            // "PersonalActivity".
            String name = next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
            // Several entries start the same web activity, so its extra_url is what tells them
            // apart in the list.
            opened.add(next.hasExtra("extra_url") ? name + " " + next.getStringExtra("extra_url") : name);
            // Opening the started screen checks that it shows without failing, and finishing it
            // keeps the next tap on the mine tab.
            Activity screen = AppTestKit.open(next); // it shows without failing
            screen.finish();
        }
        // Twelve names, one per entry in the array and in the same order.
        assertEquals(Arrays.asList("PersonalActivity", "AssetsActivity", "ApiBindActivity", "TeamBillActivity", "SyncProfitActivity",
                "MineSyncActivity", "MineStrategySetActivity", "SafetyActivity", "SettingActivity",
                "WebActivity https://ssr.app.example/personalcenterPage/vipCenter",
                "WebActivity https://ssr.app.example/personalcenterPage/invitecode", "WebActivity https://ssr.app.example/feedback"), opened);

        // not a member and no funds: activating sends the user to deposit first
        HomeKit.tap(mine.findViewById(R.id.tv_activate));
        // peek leaves the intent in place, so the next line can still consume it and read its
        // class.
        AppTestKit.waitFor("the deposit screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.elmevex.royalq.coin.DepositActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

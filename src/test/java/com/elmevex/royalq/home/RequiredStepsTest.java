package com.elmevex.royalq.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the home tab's start button leads through the required steps (deposit, activate, bind API) to their completion. */
@RunWith(AppTestRunner.class)
public class RequiredStepsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The home tab's start button of the running-strategies page, tapped. */
    private static MainActivity tapStart() {
        MainActivity main = AppTestKit.open(MainActivity.class);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        HomeKit.tap(home.getChildFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.tv_get_started));
        return main;
    }

    /** The loading screen, then the required steps it hands on to once its checks are answered. */
    private static Activity steps(MainActivity main) {
        Activity loading = AppTestKit.next(main);
        assertTrue(loading instanceof RequiredLoadingActivity);
        AppTestKit.waitFor("the loading to finish", () -> shadowOf(loading).peekNextStartedActivity() != null);
        return AppTestKit.next(loading);
    }

    @Test
    public void leadsEachUserToTheStepLeftOrToCompletion() throws Exception {
        String email = HomeKit.member(false, false).getEmail(); // nothing done: the deposit step
        Activity required = steps(tapStart());
        assertTrue(required instanceof RequiredActivity);
        ViewPager2 pages = required.findViewById(R.id.viewpager);
        assertEquals(0, pages.getCurrentItem());
        assertFalse(required.findViewById(R.id.iv_required_wallet).isSelected());
        assertFalse(required.findViewById(R.id.iv_required_activate).isSelected());
        // the deposit dialog: checked before the coins arrive it stays open with its reminder, after they arrive the activation step follows
        HomeKit.tap(((RequiredActivity) required).getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.tv_deposit));
        android.app.Dialog deposit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        HomeKit.tap(deposit.findViewById(R.id.tv_verify));
        AppTestKit.waitFor("the reminder", () -> deposit.findViewById(R.id.tv_balance_remind).getVisibility() == android.view.View.VISIBLE);
        AppTestKit.deposit(email, "USDT", "tron", "150");
        HomeKit.tap(deposit.findViewById(R.id.tv_verify));
        AppTestKit.waitFor("the activation step", () -> pages.getCurrentItem() == 1);
        assertFalse(deposit.isShowing());
        assertTrue(required.findViewById(R.id.iv_required_wallet).isSelected());

        HomeKit.member(true, false); // a member without an exchange: the API step
        required = steps(tapStart());
        assertEquals(2, ((ViewPager2) required.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(required.findViewById(R.id.iv_required_wallet).isSelected());
        assertTrue(required.findViewById(R.id.iv_required_activate).isSelected());
        assertFalse(required.findViewById(R.id.iv_required_api).isSelected());

        HomeKit.member(true, true); // all done: the completion screen, then the trade tab
        MainActivity main = tapStart();
        Activity complete = AppTestKit.next(main);
        assertTrue(complete instanceof RequiredCompleteActivity);
        HomeKit.tap(complete.findViewById(R.id.tv_create_own));
        Intent next = shadowOf(complete).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("EXTRA_PAGE", 0));
        assertTrue(complete.isFinishing());
    }
}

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
import org.robolectric.RobolectricTestRunner;

/** Job: the home tab's start button leads through the required steps (deposit, activate, bind API) to their completion. */
@RunWith(RobolectricTestRunner.class)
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
        HomeKit.member(false, false); // nothing done: the deposit step
        Activity required = steps(tapStart());
        assertTrue(required instanceof RequiredActivity);
        assertEquals(0, ((ViewPager2) required.findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(required.findViewById(R.id.iv_required_wallet).isSelected());
        assertFalse(required.findViewById(R.id.iv_required_activate).isSelected());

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

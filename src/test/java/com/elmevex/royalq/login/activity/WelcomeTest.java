/*
 * Checks the welcome pager of a first login. It waits for the fee text loaded from the server,
 * checks three indicator dots whose drawables follow the current page, and then checks both exits.
 * Confirm finishes the screen and starts RequiredActivity with the account's USDT balance as an
 * extra. The close icon on a second welcome screen starts MainActivity instead.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.visibleTexts;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.home.RequiredActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the welcome pages of a first login: the fee from the stand-in, the page dots, then the required steps or the main screen. */
@RunWith(AppTestRunner.class)
public class WelcomeTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    @Test
    public void pagesLeadAnUnpaidUserToTheRequiredSteps() throws Exception {
        AppTestKit.signIn();
        WelcomeActivity welcome = open(WelcomeActivity.class);
        // The fee sentence arrives from the server, so it is polled for rather than read at once.
        waitFor("the fee", () -> visibleTexts(welcome).contains("Deposit at least 120 USDT to your account."));
        ViewPager2 pages = welcome.findViewById(R.id.viewpager);
        LinearLayout dots = welcome.findViewById(R.id.layout_page_indicator);
        assertEquals(3, dots.getChildCount());
        // Jumps to page 1 without smooth scrolling; idle() then lets the page callback redraw the
        // dots.
        pages.setCurrentItem(1, false);
        AppTestKit.idle();
        // The current dot and the other dots are compared by the drawable resource they were
        // inflated from, not by pixels.
        assertEquals(R.drawable.bg_rect_4_ffbb3d_shape, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg_rect_4_fbfcfd_shape, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());

        welcome.findViewById(R.id.tv_confirm).performClick();
        waitFor("the next screen", welcome::isFinishing);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(RequiredActivity.class.getName(), next.getComponent().getClassName());
        String held = "0"; // what the stand-in holds: other tests may have paid coins in
        // The loop keeps the balance of the last USDT account returned; an empty list leaves "0".
        for (com.elmevex.royalq.module.AccountBean account : com.elmevex.royalq.api.HttpManager.INSTANCE.getApiService().account(null, "USDT").blockingFirst().getData()) {
            held = account.getBalance();
        }
        // The balance extra is a string and must match the server's text exactly.
        assertEquals(held, next.getStringExtra("EXTRA_BALANCE"));

        WelcomeActivity again = open(WelcomeActivity.class);
        again.findViewById(R.id.iv_close).performClick(); // skipped
        // Skipping leads to MainActivity, not to the required steps.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}

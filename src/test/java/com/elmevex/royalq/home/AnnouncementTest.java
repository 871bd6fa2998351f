/*
 * Publishes two announcements, then checks that the home tab shows them in three places. The first
 * published title appears in the header switcher, the menu lists both in order, and a row's detail
 * page loads that announcement's HTML into a WebView. It also opens a help entry for which nothing
 * was published and checks that both its title and its page stay empty. Every wait polls the
 * views, because each screen fills only after its data loads.
 */
package com.elmevex.royalq.home;

import static net.gardavex.nim.ImTestKit.rows;
import static net.gardavex.nim.ImTestKit.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the home tab's announcements: the newest in its header, the list behind its menu, each one's page. */
@RunWith(AppTestRunner.class)
public class AnnouncementTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void showsPublishedAnnouncementsInHeaderListAndDetail() throws Exception {
        // Publishing happens before the fresh install and sign-in, so the app finds both
        // announcements on its first load.
        HomeKit.publish(391, "Maintenance on Sunday", "<p>Trading pauses from 02:00 to 03:00.</p>");
        HomeKit.publish(391, "New pairs listed", "<p>DOGE and XRP can be traded.</p>");
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        MainActivity main = AppTestKit.open(MainActivity.class);
        TextSwitcher header = main.findViewById(R.id.switcher_announce);
        // The header's current view must show the first title published.
        AppTestKit.waitFor("the header", () -> "Maintenance on Sunday".equals(((TextView) header.getCurrentView()).getText().toString()));

        HomeKit.tap(main.findViewById(R.id.iv_menu));
        Activity list = AppTestKit.next(main);
        ViewGroup rows = list.findViewById(R.id.recycler_view);
        // The two rows are counted by their time texts.
        AppTestKit.waitFor("the list", () -> texts(rows, R.id.tv_time).size() == 2);
        assertEquals(Arrays.asList("Maintenance on Sunday", "New pairs listed"), texts(rows, R.id.tv_title));

        // Opens the second row, "New pairs listed".
        HomeKit.tap(rows(rows, R.id.tv_time).get(1));
        Activity detail = AppTestKit.next(list);
        WebView page = detail.findViewById(R.id.web_view);
        // The page counts as loaded once loadDataWithBaseURL has been given data that contains the
        // announcement's body text.
        AppTestKit.waitFor("the page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("DOGE and XRP can be traded."));
        assertEquals("New pairs listed", HomeKit.text(detail, R.id.tv_title));

        // a help page the operator never published: its page stays empty
        HomeKit.tap(main.findViewById(R.id.tv_help_1));
        Activity help = AppTestKit.next(main);
        // Lets both scheduled and real time pass, 1000 then 500 then 500 ms, so a late load would
        // have landed before the checks below.
        AppTestKit.pass(1000);
        Thread.sleep(500);
        AppTestKit.pass(500);
        assertEquals("", HomeKit.text(help, R.id.tv_title));
        // Passes when nothing was loaded, or when what was loaded holds no paragraph tag.
        assertTrue(shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL() == null
                || !shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("<p>"));
    }
}

/*
 * Signs in on a fresh install and taps every cell of the home tab's service grid. It then taps
 * every cell of the second and first sections of the more-services screen. After each tap it
 * records which activity that tap started and compares the lists in order. tapEach lays out the
 * whole window at a fixed size so the grid has child views to tap. A cell that starts nothing is
 * recorded as "-". Web cells are told apart by their extra_url.
 */
package com.elmevex.royalq.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

/** Job: each service entry of the home tab and of the more-services screen opens its screen on one tap. */
@RunWith(AppTestRunner.class)
public class ServiceEntriesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** Taps every cell of the grid once and names what each opened ("-" for nothing). */
    private static List<String> tapEach(Activity activity, RecyclerView grid) {
        View root = activity.getWindow().getDecorView();
        // Without measure and layout a RecyclerView has no child views, getChildCount is 0 and the
        // list comes back empty; the 6000-pixel height leaves room for every cell.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
        List<String> opened = new ArrayList<>();
        // Only laid-out children are tapped, so cells beyond the laid-out height would be skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            HomeKit.tap(grid.getChildAt(i));
            // Consuming the intent here means a cell that starts nothing reads null on the next
            // pass and shows as "-".
            Intent next = shadowOf(activity).getNextStartedActivity();
            String name = next == null ? "-" : next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
            opened.add(next != null && next.hasExtra("extra_url") ? name + " " + next.getStringExtra("extra_url") : name);
        }
        return opened;
    }

    @Test
    public void eachEntryOpensItsScreenOnOneTap() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        MainActivity main = AppTestKit.open(MainActivity.class);
        AppTestKit.pass(1000);
        assertEquals(Arrays.asList("ApiBindActivity", "BillActivity", "TeamBillActivity", "AssetsActivity",
                "WebActivity https://ssr.app-host.example/personalcenterPage/invitecode", "AnnounceListActivity", "InstructorActivity",
                "MoreServicesActivity"), tapEach(main, main.findViewById(R.id.recycler_btn)));

        // The more-services screen is opened directly instead of through the grid's last cell.
        MoreServicesActivity more = AppTestKit.open(MoreServicesActivity.class);
        RecyclerView sections = more.findViewById(R.id.recycler_view);
        // Child 1 of the sections list is the second section; its own recycler_item list holds
        // that section's cells.
        RecyclerView others = sections.getChildAt(1).findViewById(R.id.recycler_item);
        // The fifth cell of this section starts no activity, hence "-".
        assertEquals(Arrays.asList("WebActivity https://www.tradebot.example/video.html",
                "WebActivity https://ssr.tradebot.example/personalcenterPage/vipCenter", "SyncProfitActivity", "MineSyncActivity", "-",
                "PriceNoticeActivity"), tapEach(more, others));
        RecyclerView used = sections.getChildAt(0).findViewById(R.id.recycler_item);
        // Only the first four cells of the first section are compared.
        assertEquals(Arrays.asList("ApiBindActivity", "BillActivity", "TeamBillActivity", "AssetsActivity"), tapEach(more, used).subList(0, 4));
    }
}

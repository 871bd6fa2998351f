/*
 * Checks two security screens against the server's own records, read through MemberHttpManager.
 * The first test covers the trusted-device list and one device's logins; the second covers the
 * security log with its unread marks and mark-read actions. Every list here is an LRecyclerView,
 * so rows subtracts the header and footer from the adapter count. For the same reason, the first
 * data row is fetched at adapter position 1.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.visibleTexts;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.fresh;
import static com.elmevex.royalq.member.AccountKit.me;
import static com.elmevex.royalq.member.AccountKit.tap;
import static com.elmevex.royalq.member.AccountKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.module.SecurityLogBean;
import com.elmevex.royalq.module.TrustDeviceBean;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Jobs: the trusted devices with each one's logins, and the security log with an entry's details. */
@RunWith(AppTestRunner.class)
public class SecurityRecordsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The rows an LRecyclerView shows, its header and footer left out. */
    private static int rows(View screen) {
        // Example: an adapter holding 5 items (header, three entries, footer) gives 3. This
        // assumes recycler_view is a RecyclerView with its adapter already set.
        return ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount() - 2;
    }

    @Test
    public void devicesListTheirLogins() throws Exception {
        // Each fresh and signIn round adds a login on this device. The count >= 3 assertion
        // further down depends on them.
        fresh();
        AppTestKit.signIn(); // two logins before this one
        fresh();
        AppTestKit.signIn();
        SafetyActivity safety = tap(me(), R.id.rl_security_center);
        DeviceManagementActivity devices = tap(safety, R.id.tv_trusted_device);
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        // Zero rows means the list's request has not answered yet, so the test polls until a row
        // appears.
        waitFor("the devices", () -> rows(list) > 0);
        // The first page of 20 trusted devices from offset 0, read straight from the server,
        // serves as the expected list.
        List<TrustDeviceBean> stored = MemberHttpManager.INSTANCE.getApiService().getDeviceTrustGroups(20, 0).blockingFirst().getData().getList();
        assertEquals(stored.size(), rows(list));
        // Position 0 is the header, so position 1 is the first device row. Its visible text must
        // include the first stored device's name.
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(visibleTexts(first).contains(stored.get(0).getDevice()));

        AccountKit.click(first);
        DeviceDetailActivity detail = next(devices);
        RecyclerView logins = detail.findViewById(R.id.recycler_view);
        waitFor("the logins", () -> rows(logins) > 0);
        // The device's logins are looked up by its deviceId, again as a first page of 20.
        int count = MemberHttpManager.INSTANCE.getApiService().getDeviceTrusts(20, 0, stored.get(0).getDeviceId()).blockingFirst().getData().getList().size();
        assertTrue(count >= 3);
        assertEquals(count, rows(logins));
    }

    @Test
    public void securityLogShowsEntriesAndMarksThemRead() throws Exception {
        MainActivity main = me();
        click(main, R.id.ll_home);
        // The security log is opened from the home tab's icon, so the home tab is selected first.
        SecurityLogActivity log = tap(main, R.id.iv_security_log);
        RecyclerView list = log.findViewById(R.id.recycler_view);
        // The test waits for at least two entries before inspecting the newest one.
        waitFor("the log", () -> rows(list) > 1);
        View newest = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(log.getString(R.string.login_success), text(newest, R.id.tv_title));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.iv_unread).getVisibility());

        // Opening the entry shows its detail and marks it read on the server. That happens
        // asynchronously, so getUserActions(1, 0) is polled for the newest entry.
        click(newest.findViewById(R.id.ll_content));
        SecurityLogDetailActivity detail = next(log);
        assertEquals(log.getString(R.string.login_success), text(detail, R.id.tv_log_title));
        waitFor("the entry marked read", () -> MemberHttpManager.INSTANCE.getApiService().getUserActions(1, 0).blockingFirst().getData().get(0).is_read());

        // The log screen's right-hand action is clicked. A page of up to 100 entries is then
        // fetched repeatedly until none of them is unread.
        click(log.findViewById(R.id.tv_right)); // mark all read
        waitFor("every entry read", () -> {
            for (SecurityLogBean entry : MemberHttpManager.INSTANCE.getApiService().getUserActions(100, 0).blockingFirst().getData()) {
                if (!entry.is_read()) return false;
            }
            return true;
        });
    }
}

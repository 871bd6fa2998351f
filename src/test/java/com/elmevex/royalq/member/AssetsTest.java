/*
 * Two tests on a new member's assets screen. The first deposits 150 USDT on tron and 25.5 on eth,
 * then expects a balance of 175.5 and the later 25.5 row listed above the 150 row. The second
 * opens the balance reminder from the settings icon, expects the default 10, refuses an empty
 * limit, saves 35 on the server and shows 35 when reopened.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.member.MemberKit.tap;
import static com.elmevex.royalq.member.MemberKit.texts;
import static com.elmevex.royalq.member.MemberKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs: the assets screen's balance and ledger, reached from the mine tab, and its balance reminder. */
@RunWith(AppTestRunner.class)
public class AssetsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void balanceAndLedgerOfArrivedCoinsNewestFirst() throws Exception {
        String email = MemberKit.newMember("ledger");
        AppTestKit.deposit(email, "USDT", "tron", "150");
        AppTestKit.deposit(email, "USDT", "eth", "25.5");

        AssetsActivity assets = MemberKit.fromMine(R.id.rl_assets); // one tap opens it
        // The ledger row and the balance may load separately, so both are awaited before either is
        // read.
        AppTestKit.waitFor("the ledger and the balance", () -> texts(assets).contains("150 USDT")
                && ((android.widget.TextView) assets.findViewById(R.id.tv_balance)).getText().length() > 0);
        // 150 + 25.5 = 175.5, with no trailing zeros.
        assertEquals("175.5", ((android.widget.TextView) assets.findViewById(R.id.tv_balance)).getText().toString());
        List<String> shown = texts(assets);
        // Newest first: the 25.5 deposit was made second, so its index must be lower; the message
        // prints the whole list on failure.
        assertTrue(shown.toString(), shown.indexOf("25.5 USDT") >= 0 && shown.indexOf("25.5 USDT") < shown.indexOf("150 USDT"));
    }

    @Test
    public void balanceReminderIsSavedAndShownAgain() throws Exception {
        MemberKit.newMember("remind");
        AssetsActivity assets = MemberKit.fromMine(R.id.rl_assets);
        tap(assets, R.id.iv_setting);
        BalanceRemindActivity remind = AppTestKit.next(assets);
        EditText limit = remind.findViewById(R.id.edt_limit);
        // The limit field fills from the server, so it is awaited before being read.
        AppTestKit.waitFor("the limit", () -> limit.getText().length() > 0);
        assertEquals("10", limit.getText().toString()); // none set yet

        type(remind, R.id.edt_limit, "");
        tap(remind, R.id.tv_confirm);
        // An empty limit is refused with a toast, and the screen stays open.
        assertEquals(remind.getString(R.string.plz_remind_limit), ShadowToast.getTextOfLatestToast());
        assertFalse(remind.isFinishing());

        type(remind, R.id.edt_limit, "35");
        tap(remind, R.id.tv_confirm);
        AppTestKit.waitFor("the save", remind::isFinishing);
        // The saved limit is read back from the server as the string "35".
        assertEquals("35", HttpManager.INSTANCE.getApiService().getWarnLimit().blockingFirst().getData());

        // Reopening from the same assets screen shows that the saved value is loaded again.
        tap(assets, R.id.iv_setting);
        BalanceRemindActivity again = AppTestKit.next(assets);
        EditText shown = again.findViewById(R.id.edt_limit);
        AppTestKit.waitFor("the limit", () -> shown.getText().length() > 0);
        assertEquals("35", shown.getText().toString());
    }
}

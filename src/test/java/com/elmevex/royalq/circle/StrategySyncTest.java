/*
 * Checks strategy sync from both sides of a circle. The owner opens their strategies to sync from
 * the circle home, entering a rate of 10, and the server must store status "open" and rate 0.1. A
 * new user with a paid membership, a bound key and a USDT deposit joins the circle. That user then
 * opens the owner's strategies and taps sync, which checks the balance before opening the sync
 * screen. The sync screen must reject an empty strategy count and then accept a count of 3 with 20
 * as each first amount. The server and the user's sync list must both show that sync.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.SyncSetBean;

import io.dcloud.component.common.utils.UserBean;

import java.util.List;

import net.gardavex.nim.ImTestKit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Strategy sync: the circle owner opens their strategies to syncing with a profit share; a member
 * goes from the circle to the owner's strategy home and syncs them with a first amount, then finds
 * the sync under their own syncs.
 */
@RunWith(AppTestRunner.class)
public class StrategySyncTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    @Test
    public void ownerOpensSyncAndMemberSyncsWithFirstAmount() throws Exception {
        fresh();
        long n = System.nanoTime();
        String owner = "yo" + n + "@mail.example", fan = "yf" + n + "@mail.example";
        UserBean ownerBean = register(owner);
        tradeRecord(owner);
        ownerBean = reload(owner);
        String gid = circle("Copy Desk " + n, false, 0);

        CircleHomeActivity ownerHome = openCircle("Copy Desk " + n);
        click(ownerHome.findViewById(R.id.iv_setting));
        Activity share = next(ownerHome);
        // The confirm button becoming enabled is taken as the sign that the current share settings
        // have loaded.
        waitFor("settings", () -> share.findViewById(R.id.tv_confirm).isEnabled());
        click(share.findViewById(R.id.iv_open_policy));
        ((EditText) share.findViewById(R.id.edt_rate)).setText("10");
        click(share.findViewById(R.id.tv_confirm));
        // Confirming raises an AlertDialog, which is the latest dialog, and its positive button
        // completes the save.
        Dialog sure = ShadowDialog.getLatestDialog();
        click(((androidx.appcompat.app.AlertDialog) sure).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("saved", share::isFinishing);
        List<SyncSetBean> sets = HttpManager.INSTANCE.getApiService().getSyncSet(ownerBean.getId(), "binance").blockingFirst().getData().getList();
        assertEquals("open", sets.get(0).getStatus());
        // The 10 entered as a percent is stored as the rate "0.1".
        assertEquals("0.1", sets.get(0).getRate());

        UserBean fanBean = register(fan);
        payMembership(fan, 1);
        fanBean = reload(fan);
        bindKey(fan);
        // The deposit comes before the sync tap, whose balance check is awaited below before the
        // sync screen opens.
        deposit(fan, "USDT", "TRC20", "50");
        join(gid);
        CircleHomeActivity home = openCircle("Copy Desk " + n);
        waitFor("owner's strategies", () -> ImTestKit.laidOut(home.getWindow().getDecorView()).findViewById(R.id.ll_policy).getVisibility() == View.VISIBLE);
        click(home.findViewById(R.id.ll_policy));
        Activity strategies = next(home);
        waitFor("sync offered", () -> ImTestKit.laidOut(strategies.getWindow().getDecorView()).findViewById(R.id.tv_sync).getVisibility() == View.VISIBLE);
        click(strategies.findViewById(R.id.tv_sync));
        // A started activity on the strategies screen shows the balance check has answered.
        waitFor("balance checked", () -> shadowOf(strategies).peekNextStartedActivity() != null);
        StrategySyncActivity sync = next(strategies);
        waitFor("rate shown", () -> visibleTexts(sync).contains("10%"));

        click(sync.findViewById(R.id.tv_confirm));
        // Confirming with no count entered shows the strategy_count_min toast, and the screen
        // stays open.
        assertEquals(sync.getString(R.string.strategy_count_min), ShadowToast.getTextOfLatestToast());
        ((EditText) sync.findViewById(R.id.edt_strategy_count)).setText("3");
        // The recycler is laid out first so its first-amount rows exist, and each field is focused
        // before typing, as a user would do.
        for (EditText amount : ImTestKit.all(ImTestKit.laidOut(sync.findViewById(R.id.recycler_first_amount)), EditText.class)) {
            amount.requestFocus();
            amount.setText("20");
        }
        click(sync.findViewById(R.id.tv_confirm));
        waitFor("synced", sync::isFinishing);

        SyncSetBean mine = HttpManager.INSTANCE.getApiService().getSyncSet(fanBean.getId(), "binance").blockingFirst().getData().getList().get(0);
        assertEquals("open", mine.getStatus());
        assertEquals(ownerBean.getId(), mine.getStar());
        // Count and first amount come back as the strings "3" and "20".
        assertEquals("3", mine.getNum());
        assertEquals("20", mine.getFirstAmount());

        click(strategies.findViewById(R.id.tv_mine_sync));
        Activity mySyncs = next(strategies);
        waitFor("my sync", () -> visibleTexts(mySyncs).contains(owner.substring(0, owner.indexOf('@'))));
        // The first amount of 20 is listed with its currency, as "20 USDT".
        assertTrue(visibleTexts(mySyncs).toString(), visibleTexts(mySyncs).contains("20 USDT"));
    }
}

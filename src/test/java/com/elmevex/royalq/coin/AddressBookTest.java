/*
 * Drives the withdrawal address screens from the mine tab's security center. First the add form's
 * two input checks are tried, then two real additions are made, each confirmed with a mailed code,
 * and then one address is deleted through its row's confirmation dialog. Each change is checked
 * against the server's list from held, read before and after, so addresses that earlier tests left
 * on the same account don't upset the counts.
 */
package com.elmevex.royalq.coin;

import static com.elmevex.royalq.coin.CoinKit.tap;
import static com.elmevex.royalq.coin.CoinKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.member.SafetyActivity;
import com.elmevex.royalq.member.VerifyActivity;
import com.elmevex.royalq.module.AddressBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: withdrawal addresses added (each confirmed by a mailed code), listed and deleted, from the security center. */
@RunWith(AppTestRunner.class)
public class AddressBookTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /**
     * Fetches the signed-in user's addresses from the API, not from the screen, and flattens each
     * one to "chain address tag", the form the assertions compare.
     */
    static List<String> held() {
        List<String> out = new ArrayList<>();
        for (AddressBean a : HttpManager.INSTANCE.getApiService().getAddressList().blockingFirst().getData().getList()) {
            out.add(a.getChain() + " " + a.getAddress() + " " + a.getTag());
        }
        return out;
    }

    /**
     * Runs one addition end to end from the manage screen and leaves that screen resumed again.
     * The chain list must show both entries before a tap; index 0 is the preselected chain, so
     * only the other indexes are tapped, and index 0 stores as tron.
     */
    private static void add(AddressManageActivity manage, int chain, String address, String tag) throws Exception {
        tap(manage, R.id.iv_add);
        AddWithdrawalAddressActivity add = AppTestKit.next(manage);
        RecyclerView chains = add.findViewById(R.id.recycler_chain);
        AppTestKit.waitFor("the chains", () -> chains.getChildCount() == 2);
        if (chain > 0) tap(chains.getChildAt(chain).findViewById(R.id.tv_chain));
        type(add, R.id.edt_address, address);
        type(add, R.id.edt_tag, tag);
        tap(add, R.id.tv_confirm);
        VerifyActivity verify = AppTestKit.next(add);
        // mailedCode runs the send tap and returns the code mailed to the account, which is typed
        // in before confirming.
        type(verify, R.id.edt_email_code, CoinKit.mailedCode(() -> tap(verify, R.id.tv_send_email_code)));
        tap(verify, R.id.tv_confirm);
        // Success closes both the verify screen and the add form; waiting on both keeps the next
        // addition off a half-closed stack.
        AppTestKit.waitFor("the address added", () -> verify.isFinishing() && add.isFinishing());
        // The manage screen was covered, so it is restarted and resumed by hand the way a
        // returning user's would be.
        CoinKit.back(manage);
    }

    @Test
    public void addsListsAndDeletesAddresses() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        List<String> before = held();
        SafetyActivity safety = CoinKit.fromMine(R.id.rl_security_center);
        tap(safety, R.id.tv_withdraw_address);
        AddressManageActivity manage = AppTestKit.next(safety);

        // An empty address, then one with a bad check, each rejected by a toast before any
        // verification screen opens.
        tap(manage, R.id.iv_add);
        AddWithdrawalAddressActivity add = AppTestKit.next(manage);
        AppTestKit.waitFor("the chains", () -> ((RecyclerView) add.findViewById(R.id.recycler_chain)).getChildCount() == 2);
        tap(add, R.id.tv_confirm);
        assertEquals(add.getString(R.string.plz_address), ShadowToast.getTextOfLatestToast());
        type(add, R.id.edt_address, CoinKit.TRON_ADDRESS.substring(0, 33) + "u"); // its check digits no longer match
        tap(add, R.id.tv_confirm);
        assertEquals(add.getString(R.string.plz_right_address), ShadowToast.getTextOfLatestToast());
        // This form is dropped unsaved; the real additions open fresh ones through add.
        add.finish();

        // The eth address is 0x followed by nanoTime as 40 zero-padded hex digits, new on each
        // run; the TRON one is generated with a valid check.
        String eth = String.format("0x%040x", System.nanoTime()), tron = CoinKit.newTronAddress();
        add(manage, 0, tron, "cold wallet");
        add(manage, 1, eth, "exchange");
        List<String> now = held();
        // Exactly two more than before, whatever earlier tests left.
        assertEquals(before.size() + 2, now.size());
        assertTrue(now.toString(), now.contains("tron " + tron + " cold wallet") && now.contains("eth " + eth + " exchange"));
        RecyclerView list = manage.findViewById(R.id.recycler_view);
        AppTestKit.waitFor("the list", () -> list.getAdapter().getItemCount() == now.size());

        // The row is located by its address text rather than by position, so the test holds
        // whatever order the list shows.
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (tron.equals(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.tv_address)).getText().toString())) row = i;
        }
        tap(list.getChildAt(row).findViewById(R.id.iv_del));
        // Deleting asks first; the latest dialog's positive button confirms it.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppTestKit.waitFor("the address deleted", () -> list.getAdapter().getItemCount() == now.size() - 1);
        // Only the TRON address is gone; the ETH one stays.
        assertTrue(!held().contains("tron " + tron + " cold wallet") && held().contains("eth " + eth + " exchange"));
    }
}

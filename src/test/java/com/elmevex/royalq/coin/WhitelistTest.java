/*
 * Turns the withdrawal whitelist on through the security center, confirming with a mailed code,
 * and checks the user's info flag. It adds a fresh TRON address while the switch is on, then opens
 * the withdrawal screen, whose address book shows that address as not active for 48 hours. Tapping
 * that row doesn't fill the address field. A 1200 USDT withdrawal to an unlisted address is
 * refused with the whitelist limit message, while the listed address reaches the confirmation
 * screen. Finally the switch is turned off through the API so later tests on the same account
 * start without it.
 */
package com.elmevex.royalq.coin;

import static com.elmevex.royalq.coin.CoinKit.tap;
import static com.elmevex.royalq.coin.CoinKit.text;
import static com.elmevex.royalq.coin.CoinKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.member.AssetsActivity;
import com.elmevex.royalq.member.SafetyActivity;
import com.elmevex.royalq.member.VerifyActivity;
import com.elmevex.royalq.module.InfoRequest;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.dcloud.component.common.utils.UserInfo;

/**
 * Job: the withdrawal whitelist switched on with a mailed code, an address added to it, and the
 * withdrawal screen's address book and limit that follow from it.
 */
@RunWith(AppTestRunner.class)
public class WhitelistTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /**
     * Fills and submits a verification screen with the code mailed on its send tap, then waits for
     * the screen to close, which marks the code as accepted.
     */
    private static void verify(VerifyActivity verify) throws Exception {
        type(verify, R.id.edt_email_code, CoinKit.mailedCode(() -> tap(verify, R.id.tv_send_email_code)));
        tap(verify, R.id.tv_confirm);
        AppTestKit.waitFor("the code taken", verify::isFinishing);
    }

    @Test
    public void whitelistedAddressesOnlyAboveTheLimit() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        // 1500 USDT leaves enough balance for the 1200 withdrawal below.
        AppTestKit.deposit(AppTestKit.ACCOUNT, "USDT", "tron", "1500");
        SafetyActivity safety = CoinKit.fromMine(R.id.rl_security_center);
        tap(safety, R.id.tv_withdraw_address);
        AddressManageActivity manage = AppTestKit.next(safety);
        tap(manage, R.id.iv_whitelist);
        AddressWhiteActivity white = AppTestKit.next(manage);
        tap(white, R.id.iv_open_whitelist);
        // Switching on asks for confirmation first; the positive button leads on to the
        // verification screen.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        verify(AppTestKit.next(white));
        // The stored user's info map holds the switch under "white"; comparing with true checks it
        // as a Boolean.
        assertEquals(true, UserInfo.Companion.getInstance().getUserBean().getProps().getInfo().get("white"));
        white.finish();

        String listed = CoinKit.newTronAddress();
        tap(manage, R.id.iv_add);
        AddWithdrawalAddressActivity add = AppTestKit.next(manage);
        // With the whitelist on, the add form shows its whitelist section.
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_add_whitelist).getVisibility());
        AppTestKit.waitFor("the chains", () -> ((RecyclerView) add.findViewById(R.id.recycler_chain)).getChildCount() == 2);
        type(add, R.id.edt_address, listed);
        tap(add, R.id.tv_confirm);
        // No tag is typed, and the addition still goes through verification.
        verify(AppTestKit.next(add));

        AssetsActivity assets = CoinKit.assets();
        tap(assets, R.id.ll_coin_out);
        CoinOutActivity out = AppTestKit.next(assets);
        // Waits for a balance that starts with a nonzero digit and for the fee text, both loaded
        // after the screen opens.
        AppTestKit.waitFor("the balance and the limit", () -> text(out, R.id.tv_available).matches("[1-9].* USDT") && text(out, R.id.tv_fee).endsWith(" USDT"));
        // The address book is read from the screen's private addressBookList field by reflection;
        // it stays null until loaded, and waiting on it keeps the book tap below from racing the
        // load.
        java.lang.reflect.Field book0 = CoinOutActivity.class.getDeclaredField("addressBookList");
        book0.setAccessible(true);
        AppTestKit.waitFor("the address book", () -> {
            try {
                return book0.get(out) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        tap(out, R.id.view_address_book);
        Dialog book = ShadowDialog.getLatestDialog();
        RecyclerView rows = book.findViewById(R.id.recycler_view);
        AppTestKit.waitFor("the whitelisted address", () -> rows.getChildCount() > 0);
        View row = rows.getChildAt(rows.getChildCount() - 1); // addresses whitelisted in the last 48 hours come last
        assertEquals(listed, ((TextView) row.findViewById(R.id.tv_address)).getText().toString());
        // The row's not-active text is white_turn_on formatted with 48.
        assertEquals(String.format(out.getString(R.string.white_turn_on), 48), ((TextView) row.findViewById(R.id.tv_white_not_active)).getText().toString());
        tap(row); // not usable yet: not chosen
        // Confirming with no usable row chosen leaves the address field empty.
        tap(book.findViewById(R.id.tv_confirm));
        assertEquals("", text(out, R.id.edt_address));

        // 1200 to an address not on the list is refused with the whitelist limit message in a
        // dialog.
        type(out, R.id.edt_address, CoinKit.newTronAddress());
        type(out, R.id.edt_quantity, "1200");
        tap(out, R.id.tv_confirm);
        assertEquals(out.getString(R.string.withdraw_whitelist_limit), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The same amount to the listed address gets through to the confirmation screen, though
        // its row still reads not active.
        type(out, R.id.edt_address, listed);
        tap(out, R.id.tv_confirm);
        assertTrue(AppTestKit.next(out) instanceof CoinOutConfirmActivity);

        // the switch back off, as the whitelist screen does it, for the tests after this one
        JsonObject send = new JsonObject();
        send.addProperty("type", 1);
        send.addProperty("account", AppTestKit.ACCOUNT);
        // Turning the switch off also needs a mailed code, which is sent first and passed along
        // with the setting.
        String code = CoinKit.mailedCode(() -> MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(send).blockingFirst());
        MemberHttpManager.INSTANCE.getApiService().infoSetting(new InfoRequest(Collections.singletonMap("white", false), code, null)).blockingFirst();
    }
}

/*
 * Registers a friend invited by the signed-in account, funds the account with 40 USDT and sets a
 * fund password, then transfers through the screens. The transfer screen rejects sending to
 * oneself, and an amount under its minimum of 10, with toasts. 15 to the friend passes, asks to
 * confirm the member found, and then needs the fund password and a mailed code. Afterwards the
 * balance must have dropped by exactly 15, and the newest outgoing record must show the friend, a
 * finished status and -15.
 */
package com.elmevex.royalq.coin;

import static com.elmevex.royalq.coin.CoinKit.tap;
import static com.elmevex.royalq.coin.CoinKit.text;
import static com.elmevex.royalq.coin.CoinKit.type;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.member.AssetsActivity;
import com.elmevex.royalq.member.VerifyActivity;
import com.elmevex.royalq.module.TransferBean;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: transferring USDT to another member by email, inside the service. */
@RunWith(AppTestRunner.class)
public class TransferTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void transfersToAMemberByEmail() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        String friend = CoinKit.register("friend");
        AppTestKit.deposit(AppTestKit.ACCOUNT, "USDT", "tron", "40");
        CoinKit.setFundPassword("fund-1234");
        // Read after the deposit, so the check below measures only the transfer.
        BigDecimal before = CoinKit.balance();

        AssetsActivity assets = CoinKit.assets();
        tap(assets, R.id.ll_transfer);
        TransferActivity transfer = AppTestKit.next(assets);
        // Waits for a loaded, nonzero balance and a fee of 0 USDT; until the screen loads, the
        // balance can read 0.00 USDT.
        AppTestKit.waitFor("the balance and the chains", () -> text(transfer, R.id.tv_available).endsWith(" USDT")
                && !text(transfer, R.id.tv_available).equals("0.00 USDT") && text(transfer, R.id.tv_fee).equals("0 USDT"));
        // Sending to one's own email is rejected first.
        type(transfer, R.id.edt_address, AppTestKit.ACCOUNT);
        type(transfer, R.id.edt_quantity, "15");
        tap(transfer, R.id.tv_confirm);
        assertEquals(transfer.getString(R.string.transfer_self_error), ShadowToast.getTextOfLatestToast());
        type(transfer, R.id.edt_address, friend);
        // 5 is under the minimum of 10 that the toast quotes.
        type(transfer, R.id.edt_quantity, "5");
        tap(transfer, R.id.tv_confirm);
        assertEquals(String.format(transfer.getString(R.string.transfer_min_tip), "10"), ShadowToast.getTextOfLatestToast());
        type(transfer, R.id.edt_quantity, "15");
        tap(transfer, R.id.tv_confirm);
        // The member is looked up on the server, so the confirming dialog is awaited before
        // tapping it.
        AppTestKit.waitFor("the member found", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        VerifyActivity verify = AppTestKit.next(transfer);
        type(verify, R.id.edt_trade_pwd, "fund-1234");
        // Tapping send mails the code, which is read back and typed in.
        String code = CoinKit.mailedCode(() -> tap(verify, R.id.tv_send_email_code));
        type(verify, R.id.edt_email_code, code);
        tap(verify, R.id.tv_confirm);
        // The verify screen closes first, then the transfer screen; both are awaited.
        AppTestKit.waitFor("the transfer", verify::isFinishing);
        AppTestKit.waitFor("the transfer screen closed", transfer::isFinishing);

        // compareTo instead of equals, so a scale difference such as 25 against 25.00 doesn't fail
        // the check.
        assertEquals(0, before.subtract(new BigDecimal("15")).compareTo(CoinKit.balance()));
        // The first record of the "w" query is the transfer just sent, with its amount signed
        // negative as money going out.
        TransferBean sent = HttpManager.INSTANCE.getApiService().transfer_dw(0, 1, null, "w", null, null, null, null, null, null)
                .blockingFirst().getData().getList().get(0);
        assertEquals(friend + " finish -15", sent.getTo() + " " + sent.getStatus() + " " + sent.getAmount());
    }
}

/*
 * Drives one USDT withdrawal through the app's screens under Robolectric, from the assets screen
 * through the coin-out form and its confirm screen to the verify screen. Before that it deposits
 * 60 USDT to the signed-in account and sets a fund password. Along the way it checks that a
 * missing amount is refused and that the 1 USDT fee is taken off what arrives. It then checks that
 * the verify screen refuses a wrong fund password and then a wrong code before accepting both. It
 * ends by comparing the balance and the first transfer record read back through the app's own API
 * service. Each screen is reached with AppTestKit.next from the one before, so the steps must run
 * in this order.
 */
package com.elmevex.royalq.coin;

import static com.elmevex.royalq.coin.CoinKit.tap;
import static com.elmevex.royalq.coin.CoinKit.text;
import static com.elmevex.royalq.coin.CoinKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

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
import org.robolectric.shadows.ShadowToast;

/** Job: withdrawing USDT to an address, confirmed with the fund password and a mailed code. */
@RunWith(AppTestRunner.class)
public class WithdrawTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void withdrawsAfterAWrongFundPasswordAndAWrongCode() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        AppTestKit.deposit(AppTestKit.ACCOUNT, "USDT", "tron", "60");
        CoinKit.setFundPassword("fund-1234");
        // The balance is read only after the deposit and the fund password are set, so the final
        // check measures the withdrawal alone.
        BigDecimal before = CoinKit.balance();

        AssetsActivity assets = CoinKit.assets();
        tap(assets, R.id.ll_coin_out);
        CoinOutActivity out = AppTestKit.next(assets);
        // The pattern needs a leading digit from 1 to 9, so a balance still showing zero does not
        // end the wait. The wait also holds until the fee reads exactly "1 USDT".
        CoinKit.waitFor("the balance and the chains", out.findViewById(R.id.tv_available), () -> text(out, R.id.tv_available).matches("[1-9].* USDT")
                && text(out, R.id.tv_fee).equals("1 USDT"));
        // The screen shows 8 decimals and may group thousands with commas. For example, a balance
        // of 60 is expected as "60.00000000 USDT" once the commas are stripped. setScale(8)
        // without a rounding mode throws if the balance has more than 8 decimals.
        assertEquals(before.setScale(8).toPlainString() + " USDT", text(out, R.id.tv_available).replace(",", ""));
        type(out, R.id.edt_address, CoinKit.TRON_ADDRESS);
        // The address is filled but the quantity is empty, so the tap only raises the fee-tips
        // toast.
        tap(out, R.id.tv_confirm); // no amount
        assertEquals(out.getString(R.string.coin_out_fee_tips), ShadowToast.getTextOfLatestToast());
        type(out, R.id.edt_quantity, "25");
        // 25 typed, less the 1 USDT fee, leaves 24 to arrive.
        assertEquals("24 USDT", text(out, R.id.tv_arrival_quantity));
        tap(out, R.id.tv_confirm);

        CoinOutConfirmActivity confirm = AppTestKit.next(out);
        assertEquals(CoinKit.TRON_ADDRESS, text(confirm, R.id.tv_address));
        ((CheckBox) confirm.findViewById(R.id.cb_agreement)).setChecked(true);
        tap(confirm, R.id.tv_confirm);

        VerifyActivity verify = AppTestKit.next(confirm);
        type(verify, R.id.edt_trade_pwd, "fund-9999");
        // The code comes back from CoinKit.mailedCode, which is given the tap on the send button.
        // This one code is reused for all three attempts below.
        String code = CoinKit.mailedCode(() -> tap(verify, R.id.tv_send_email_code));
        type(verify, R.id.edt_email_code, code);
        tap(verify, R.id.tv_confirm);
        // This first attempt pairs the right code with the wrong password, so only the password
        // error view is awaited.
        AppTestKit.waitFor("the wrong fund password refused", () -> verify.findViewById(R.id.tv_trade_pwd_error).getVisibility() == View.VISIBLE);
        type(verify, R.id.edt_trade_pwd, "fund-1234");
        // The value typed always differs from the real code: "111111" when the real one is
        // "000000", otherwise "000000".
        type(verify, R.id.edt_email_code, code.equals("000000") ? "111111" : "000000");
        tap(verify, R.id.tv_confirm);
        AppTestKit.waitFor("the wrong code refused", () -> verify.findViewById(R.id.tv_email_code_error).getVisibility() == View.VISIBLE);
        // The same mailed code is typed again after the two refusals and is then accepted.
        type(verify, R.id.edt_email_code, code);
        tap(verify, R.id.tv_confirm);
        AppTestKit.waitFor("the withdrawal", verify::isFinishing);

        // compareTo is used rather than equals, so a scale difference such as 35 against
        // 35.00000000 still counts as equal.
        assertEquals(0, before.subtract(new BigDecimal("25")).compareTo(CoinKit.balance()));
        TransferBean record = HttpManager.INSTANCE.getApiService().transfer_dw(0, 1, null, "w", null, null, null, null, null, null)
                .blockingFirst().getData().getList().get(0);
        // The four fields are joined into one string so that a mismatch shows all of them at once.
        // The amount is the 24 that arrives, negative, with a fee of 1.
        assertEquals(CoinKit.TRON_ADDRESS + " pending -24.0 1", record.getToAddress() + " " + record.getStatus() + " " + record.getAmount() + " " + record.getFee());
    }
}

/*
 * Three tests drive the SOLUSDT details screen of a paid member with a bound key, each checking
 * the screen against the server through the app's API. The first waits for a live price to change,
 * then saves trade settings, rejecting an empty first amount, and finds them on the details screen
 * and the server. The second is refused a start for lack of balance, is sent to deposit, and
 * starts after a 10 USDT deposit. The third buys a manual cover, turns manual adjusting off and
 * stops the strategy.
 */
package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.tap;
import static com.elmevex.royalq.transaction.TradeKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.coin.DepositActivity;
import com.elmevex.royalq.module.TradeSetBean;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs: a strategy's details with its live price, its trade settings saved and shown again, start (up to the balance it asks for). */
@RunWith(AppTestRunner.class)
public class StrategyDetailsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void livePriceAndSettingsSavedAndShownAgain() throws Exception {
        TradeKit.member();
        StrategyDetailsActivity details = TradeKit.details(AppTestKit.open(MainActivity.class), "SOLUSDT");
        assertEquals("SOL/USDT", text(details, R.id.tv_symbol));
        // Commas are stripped because the shown price may carry grouping separators, which
        // parseDouble rejects.
        AppTestKit.waitFor("the price", () -> Double.parseDouble(text(details, R.id.tv_last_price).replace(",", "")) > 0);
        String price = text(details, R.id.tv_last_price);
        // A second, different value proves the price updates while the screen is open, not only
        // once.
        AppTestKit.waitFor("the next price", () -> !text(details, R.id.tv_last_price).equals(price));

        tap(details.findViewById(R.id.tv_set));
        StrategySetActivity set = AppTestKit.next(details);
        // A pair with saved settings opens read-only with Edit in the title's right text; tapping
        // it makes the fields editable, and the same view then saves.
        if (text(set, R.id.tv_right).equals("Edit")) tap(set.findViewById(R.id.tv_right)); // settings saved before open read-only
        ((EditText) set.findViewById(R.id.edt_first_amount)).setText("");
        // Save asks for confirmation first; the toast comes only after the positive answer, and
        // the screen staying open shows nothing was saved.
        tap(set.findViewById(R.id.tv_right));
        TradeKit.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The first buy amount must be at least"));
        assertFalse(set.isFinishing());

        ((EditText) set.findViewById(R.id.edt_first_amount)).setText("25");
        ((EditText) set.findViewById(R.id.edt_number)).setText("5");
        ((EditText) set.findViewById(R.id.edt_profit_rate)).setText("2");
        tap(set.findViewById(R.id.tv_right));
        TradeKit.answer(DialogInterface.BUTTON_POSITIVE);
        AppTestKit.waitFor("the settings saved", set::isFinishing);
        // Pausing and resuming the details makes them read the saved settings again, as when the
        // user returns from the settings screen.
        TradeKit.comeBack(details);
        AppTestKit.waitFor("the settings shown", () -> text(details, R.id.tv_first_amount).equals("25"));
        assertEquals("5", text(details, R.id.tv_order_max));
        // The rate typed as 2 shows as 2% yet is stored as the fraction 0.02, checked below; the
        // cover count follows the 5 typed into edt_number.
        assertEquals("2%", text(details, R.id.tv_take_profit_rate));
        TradeSetBean saved = HttpManager.INSTANCE.getApiService().getTradeSet("binance", "SOLUSDT", null).blockingFirst().getData().get(0);
        assertEquals(5, saved.getCover().size());
        assertEquals(0, new BigDecimal("0.02").compareTo(new BigDecimal(saved.getTakeProfitRate())));
    }

    @Test
    public void startWithoutBalanceLeadsToDepositThenStarts() throws Exception {
        TradeKit.member();
        TradeKit.settings("SOLUSDT", "20");
        StrategyDetailsActivity details = TradeKit.details(AppTestKit.open(MainActivity.class), "SOLUSDT");
        // Tapping the status runs the start path: a reminder dialog first, then the balance check.
        tap(details.findViewById(R.id.tv_status));
        tap(TradeKit.shown(com.elmevex.royalq.dialog.NoMoreReminderDialog.class).findViewById(R.id.tv_confirm)); // the reminder before a start
        AppTestKit.waitFor("the balance asked", () -> TradeKit.showing(com.elmevex.royalq.dialog.NewAlertDialog.class) != null);
        Dialog asked = TradeKit.shown(com.elmevex.royalq.dialog.NewAlertDialog.class);
        assertTrue(AppTestKit.visibleTexts(asked.getWindow().getDecorView()).contains("Your balance is insufficient. Deposit to continue."));
        // The refusal must leave the strategy unstarted on the server.
        assertNotEquals("start", TradeKit.strategy("SOLUSDT").getSetStatus());
        tap(asked.findViewById(R.id.tv_confirm));
        assertTrue(AppTestKit.next(details) instanceof DepositActivity);

        // with 10 USDT arrived in the wallet, the start goes through
        AppTestKit.deposit(AppTestKit.ACCOUNT, "USDT", "tron", "10");
        // The same path again; with the deposit in, a confirmation to start appears in place of
        // the balance alert.
        tap(details.findViewById(R.id.tv_status));
        tap(TradeKit.shown(com.elmevex.royalq.dialog.NoMoreReminderDialog.class).findViewById(R.id.tv_confirm));
        AppTestKit.waitFor("the start asked", () -> TradeKit.showing(androidx.appcompat.app.AlertDialog.class) != null);
        TradeKit.answer(DialogInterface.BUTTON_POSITIVE); // Start this strategy?
        AppTestKit.waitFor("the strategy started", () -> "start".equals(TradeKit.strategy("SOLUSDT").getSetStatus()));
    }

    @Test
    public void manualCoverAndStop() throws Exception {
        TradeKit.member();
        TradeKit.running("SOLUSDT", "20");
        // Quantity after the first buy, the baseline the cover must raise.
        BigDecimal held = new BigDecimal(TradeKit.position("SOLUSDT"));
        StrategyDetailsActivity details = TradeKit.details(AppTestKit.open(MainActivity.class), "SOLUSDT");

        tap(details.findViewById(R.id.ll_cover_up));
        Dialog cover = TradeKit.shown(com.elmevex.royalq.dialog.CoverDialog.class);
        tap(cover.findViewById(R.id.tv_type_market));
        // Confirming with no amount is refused with a toast, and the dialog stays open for the
        // retry.
        tap(cover.findViewById(R.id.tv_confirm));
        assertEquals("Please enter the buy quantity", ShadowToast.getTextOfLatestToast());
        ((EditText) cover.findViewById(R.id.edt_buy_amount)).setText("30");
        tap(cover.findViewById(R.id.tv_confirm));
        AppTestKit.waitFor("the cover bought", () -> new BigDecimal(TradeKit.position("SOLUSDT")).compareTo(held) > 0);
        TradeKit.comeBack(details);

        // Turning manual adjusting off asks for confirmation; the row then offers to turn it on
        // again, and the server's cover status reads stop while the strategy itself runs until the
        // status tap below stops it.
        tap(details.findViewById(R.id.ll_call)); // manual adjusting off
        TradeKit.answer(DialogInterface.BUTTON_POSITIVE);
        AppTestKit.waitFor("the row offering it again", () -> details.getString(R.string.open_call).equals(TradeKit.text(details, R.id.tv_call_text)));
        assertEquals("stop", TradeKit.strategy("SOLUSDT").getCoverStatus());

        tap(details.findViewById(R.id.tv_status));
        TradeKit.answer(DialogInterface.BUTTON_POSITIVE); // Stop this strategy?
        AppTestKit.waitFor("the strategy stopped", () -> "stop".equals(TradeKit.strategy("SOLUSDT").getSetStatus()));
    }
}

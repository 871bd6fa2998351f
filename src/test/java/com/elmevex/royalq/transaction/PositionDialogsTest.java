package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.position;
import static com.elmevex.royalq.transaction.TradeKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.dialog.ClearanceDialog;
import com.elmevex.royalq.dialog.CoverDialog;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs: the cover and clearance dialogs of a strategy's details: the order each hands to the screen, which the stand-in then fills. */
@RunWith(AppTestRunner.class)
public class PositionDialogsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The dialog the tap opened; a warning before it (a cover within a minute of the last) confirmed. */
    private static Dialog opened(Class<? extends Dialog> type) throws InterruptedException {
        // by type: a loading dialog may show above it
        AppTestKit.waitFor("the dialog", () -> TradeKit.showing(type) != null || TradeKit.showing(androidx.appcompat.app.AlertDialog.class) != null);
        if (TradeKit.showing(type) == null) TradeKit.answer(DialogInterface.BUTTON_POSITIVE);
        return TradeKit.shown(type);
    }

    /** The details screen come back to, once it shows the position the stand-in holds (what its dialogs start from). */
    private static BigDecimal shown(StrategyDetailsActivity details) {
        TradeKit.comeBack(details);
        BigDecimal held = new BigDecimal(position("SOLUSDT"));
        AppTestKit.waitFor("the position " + held, () -> new BigDecimal(TradeKit.text(details, R.id.tv_qty).replace(",", ""))
                .compareTo(held.setScale(5, RoundingMode.DOWN)) == 0);
        // and the live price (the clearance dialog sells at market by the last price it was given)
        AppTestKit.waitFor("the price", () -> Double.parseDouble(TradeKit.text(details, R.id.tv_last_price).replace(",", "")) > 0);
        return held;
    }

    /** The clearance dialog opened at the market price with the share tapped, confirmed; returns the quantity it offered. */
    private static String clear(StrategyDetailsActivity details, int share) throws InterruptedException {
        tap(details.findViewById(R.id.ll_sell_all));
        Dialog clearance = opened(ClearanceDialog.class);
        tap(clearance.findViewById(R.id.tv_type_market));
        AppTestKit.pause();
        clearance.findViewById(share).performClick(); // checks it: its group hands on the share
        String qty = ((EditText) clearance.findViewById(R.id.edt_sell_amount)).getText().toString();
        tap(clearance.findViewById(R.id.tv_confirm));
        return qty;
    }

    @Test
    public void coverBuysMoreAndClearanceSellsHalfThenAll() throws Exception {
        TradeKit.member();
        TradeKit.running("SOLUSDT", "12");
        JsonObject pair = new JsonObject(); // stopped: the position then moves only by the dialogs' orders
        pair.addProperty("exchange", "binance");
        pair.addProperty("symbol", "SOLUSDT");
        HttpManager.INSTANCE.getApiService().tradeStop(pair).blockingFirst();
        StrategyDetailsActivity details = TradeKit.details(AppTestKit.open(MainActivity.class), "SOLUSDT");
        BigDecimal held = shown(details);

        tap(details.findViewById(R.id.ll_cover_up));
        Dialog cover = opened(CoverDialog.class);
        tap(cover.findViewById(R.id.tv_type_market));
        ((EditText) cover.findViewById(R.id.edt_buy_amount)).setText("0.5");
        tap(cover.findViewById(R.id.tv_confirm)); // below the pair's least order
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The amount must be at least"));
        ((EditText) cover.findViewById(R.id.edt_buy_amount)).setText("15");
        tap(cover.findViewById(R.id.tv_confirm));
        AppTestKit.waitFor("the cover bought", () -> new BigDecimal(position("SOLUSDT")).compareTo(held) > 0);
        BigDecimal covered = shown(details);

        String half = clear(details, R.id.rb_50);
        assertEquals(0, covered.multiply(new BigDecimal("0.5")).setScale(5, RoundingMode.DOWN).compareTo(new BigDecimal(half)));
        BigDecimal left = covered.subtract(new BigDecimal(half));
        AppTestKit.waitFor("half sold", () -> left.compareTo(new BigDecimal(position("SOLUSDT"))) == 0);

        shown(details);
        clear(details, R.id.rb_100);
        AppTestKit.waitFor("all sold", () -> new BigDecimal(position("SOLUSDT")).signum() == 0);
    }
}

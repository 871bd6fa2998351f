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
import com.elmevex.royalq.dialog.ClearanceDialog;
import com.elmevex.royalq.dialog.CoverDialog;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cover and clearance dialogs of a strategy's details: the order each hands to the screen, which the stand-in then fills. */
@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void coverBuysMoreAndClearanceSellsHalfOfThePosition() throws Exception {
        TradeKit.member();
        TradeKit.running("SOLUSDT", "12");
        BigDecimal held = new BigDecimal(position("SOLUSDT"));
        StrategyDetailsActivity details = TradeKit.details(AppTestKit.open(MainActivity.class), "SOLUSDT");

        tap(details.findViewById(R.id.ll_cover_up));
        Dialog cover = opened(CoverDialog.class);
        tap(cover.findViewById(R.id.tv_type_market));
        ((EditText) cover.findViewById(R.id.edt_buy_amount)).setText("0.5");
        tap(cover.findViewById(R.id.tv_confirm)); // below the pair's least order
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The amount must be at least"));
        ((EditText) cover.findViewById(R.id.edt_buy_amount)).setText("15");
        tap(cover.findViewById(R.id.tv_confirm));
        AppTestKit.waitFor("the cover bought", () -> new BigDecimal(position("SOLUSDT")).compareTo(held) > 0);
        BigDecimal covered = new BigDecimal(position("SOLUSDT"));

        TradeKit.comeBack(details); // the position read again
        tap(details.findViewById(R.id.ll_sell_all));
        Dialog clearance = opened(ClearanceDialog.class);
        tap(clearance.findViewById(R.id.tv_type_market));
        AppTestKit.pause();
        clearance.findViewById(R.id.rb_50).performClick(); // checks it: its group hands on the share
        String half = ((EditText) clearance.findViewById(R.id.edt_sell_amount)).getText().toString();
        tap(clearance.findViewById(R.id.tv_confirm));
        AppTestKit.waitFor("half sold", () -> new BigDecimal(position("SOLUSDT")).compareTo(covered) < 0);
        assertEquals(0, covered.subtract(new BigDecimal(half)).compareTo(new BigDecimal(position("SOLUSDT"))));
    }
}

package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.TradeSetBean;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs: the covers (drop rate and multiple) and the take-profit of the covers from the fifth on, edited from the strategy settings, saved and shown again. */
@RunWith(AppTestRunner.class)
public class CoverSetTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** Types into a row's field as a user does: the field takes focus first (the rows' watchers write to the focused row). */
    private static void type(Activity screen, int row, int field, String text) {
        EditText edit = ((ViewGroup) screen.findViewById(R.id.recycler_view)).getChildAt(row).findViewById(field);
        edit.requestFocus();
        edit.setText(text);
    }

    /** Confirms the editor and hands its result back to the settings screen, as the system does. */
    private static void confirm(StrategySetActivity set, Activity editor) throws InterruptedException {
        tap(editor.findViewById(R.id.tv_confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(set).receiveResult(new Intent(set, editor.getClass()), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppTestKit.idle();
    }

    @Test
    public void coversAndTheirTakeProfitSavedAndShownAgain() throws Exception {
        TradeKit.member();
        StrategyDetailsActivity details = TradeKit.details(AppTestKit.open(MainActivity.class), "SOLUSDT");
        tap(details.findViewById(R.id.tv_set));
        StrategySetActivity set = AppTestKit.next(details);
        // the template arrives first, else it writes over what the user types
        AppTestKit.waitFor("the template", () -> TradeKit.text(set, R.id.edt_number).length() > 0);
        ((EditText) set.findViewById(R.id.edt_first_amount)).setText("20");
        ((EditText) set.findViewById(R.id.edt_number)).setText("6");
        ((EditText) set.findViewById(R.id.edt_profit_back)).setText("0.4");
        ((EditText) set.findViewById(R.id.edt_sub_profit_back)).setText("0.2"); // the covers' from the fifth on

        tap(set.findViewById(R.id.ll_cover_set));
        CoverSetActivity covers = AppTestKit.next(set);
        type(covers, 1, R.id.edt_rate, "0.05"); // 0.05 %: below the least
        tap(covers.findViewById(R.id.tv_confirm));
        assertEquals("The take-profit rate must be at least 0.1 percent", ShadowToast.getTextOfLatestToast());
        assertFalse(covers.isFinishing());
        type(covers, 1, R.id.edt_rate, "5");
        type(covers, 1, R.id.edt_mut, "3");
        confirm(set, covers);

        tap(set.findViewById(R.id.ll_sub_cover_profit));
        CoverProfitSetActivity profits = AppTestKit.next(set);
        assertEquals(2, ((ViewGroup) profits.findViewById(R.id.recycler_view)).getChildCount()); // the fifth and sixth
        type(profits, 0, R.id.edt_rate, "0.5");
        tap(profits.findViewById(R.id.tv_confirm));
        assertEquals("The take-profit rate must be at least 1 percent", ShadowToast.getTextOfLatestToast());
        type(profits, 0, R.id.edt_rate, "2.5");
        confirm(set, profits);

        tap(set.findViewById(R.id.tv_right));
        TradeKit.answer(DialogInterface.BUTTON_POSITIVE);
        AppTestKit.waitFor("the settings saved", set::isFinishing);
        TradeSetBean saved = HttpManager.INSTANCE.getApiService().getTradeSet("binance", "SOLUSDT", null).blockingFirst().getData().get(0);
        assertEquals(6, saved.getCover().size());
        assertEquals(0, new BigDecimal("0.004").compareTo(new BigDecimal(saved.getTakeProfitBack())));
        assertEquals(0, new BigDecimal("0.05").compareTo(new BigDecimal(saved.getCover().get(1).getRate())));
        assertEquals(0, new BigDecimal("60").compareTo(new BigDecimal(saved.getCover().get(1).getAmount()))); // 3 times the first 20
        assertEquals(0, new BigDecimal("0.025").compareTo(new BigDecimal(saved.getCover().get(4).getTakeProfitRate())));

        TradeKit.comeBack(details);
        // the details read the saved settings again before the user opens them
        AppTestKit.waitFor("the settings shown", () -> "6".equals(TradeKit.text(details, R.id.tv_order_max)));
        tap(details.findViewById(R.id.tv_set));
        StrategySetActivity again = AppTestKit.next(details);
        AppTestKit.waitFor("the saved settings over the template", () -> "6".equals(TradeKit.text(again, R.id.edt_number)));
        tap(again.findViewById(R.id.ll_cover_set));
        CoverSetActivity shown = AppTestKit.next(again);
        ViewGroup row = (ViewGroup) ((ViewGroup) shown.findViewById(R.id.recycler_view)).getChildAt(1);
        assertEquals("5", ((EditText) row.findViewById(R.id.edt_rate)).getText().toString());
        assertEquals("3", ((EditText) row.findViewById(R.id.edt_mut)).getText().toString());
    }
}

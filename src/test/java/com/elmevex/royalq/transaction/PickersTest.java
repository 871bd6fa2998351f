package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.circle.StrategySyncActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Jobs: the coin picker (the exchange's pairs of the chosen quotes, several checked) and the quote picker (one quote kept at least), from the strategy sync settings that use them. */
@RunWith(AppTestRunner.class)
public class PickersTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    private static List<String> rows(Activity picker, int field) {
        List<String> out = new ArrayList<>();
        ViewGroup rows = picker.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) out.add(TradeKit.text(rows.getChildAt(i), field));
        return out;
    }

    private static boolean checked(Activity picker, int row) {
        return ((ViewGroup) picker.findViewById(R.id.recycler_view)).getChildAt(row).findViewById(R.id.iv_check).getVisibility() == View.VISIBLE;
    }

    /** The picker's confirm (its title's right text), its result handed back to the sync settings as the system does. */
    private static void confirm(StrategySyncActivity sync, Activity picker) throws InterruptedException {
        tap(picker.findViewById(R.id.tv_right));
        shadowOf(sync).receiveResult(new Intent(sync, picker.getClass()), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppTestKit.idle();
    }

    @Test
    public void coinsAndQuotePickedForTheSync() throws Exception {
        AppTestKit.freshInstall();
        String me = AppTestKit.signIn().getId();
        com.elmevex.royalq.MainActivity main = AppTestKit.open(com.elmevex.royalq.MainActivity.class);
        StrategySyncActivity.Companion.start(main, "binance", me, "0.1"); // as the sync screens of a circle start it
        StrategySyncActivity sync = AppTestKit.next(main);

        tap(sync.findViewById(R.id.tv_add_black_coin));
        Activity coins = AppTestKit.next(sync);
        AppTestKit.waitFor("the pairs", () -> rows(coins, R.id.tv_symbol).size() == 6);
        List<String> pairs = rows(coins, R.id.tv_symbol);
        for (String pair : pairs) assertEquals(pair, true, pair.endsWith("/USDT")); // the quote the sync uses
        tap(((ViewGroup) coins.findViewById(R.id.recycler_view)).getChildAt(pairs.indexOf("XRP/USDT")));
        tap(((ViewGroup) coins.findViewById(R.id.recycler_view)).getChildAt(pairs.indexOf("DOGE/USDT")));
        tap(((ViewGroup) coins.findViewById(R.id.recycler_view)).getChildAt(pairs.indexOf("SOL/USDT")));
        tap(((ViewGroup) coins.findViewById(R.id.recycler_view)).getChildAt(pairs.indexOf("SOL/USDT"))); // checked, then not
        confirm(sync, coins);
        GridView chosen = sync.findViewById(R.id.grid_coin);
        assertEquals(2, chosen.getAdapter().getCount());
        List<String> grid = new ArrayList<>();
        for (int i = 0; i < 2; i++) grid.add(String.valueOf(chosen.getAdapter().getItem(i)));
        assertEquals(true, grid.containsAll(java.util.Arrays.asList("XRPUSDT", "DOGEUSDT")));

        tap(sync.findViewById(R.id.tv_add_quote));
        Activity quotes = AppTestKit.next(sync);
        AppTestKit.waitFor("the quotes", () -> rows(quotes, R.id.tv_quote_asset).size() == 2);
        assertEquals("[USDT, BTC]", rows(quotes, R.id.tv_quote_asset).toString());
        assertEquals(true, checked(quotes, 0)); // the one the sync uses
        tap(((ViewGroup) quotes.findViewById(R.id.recycler_view)).getChildAt(0));
        assertEquals(true, checked(quotes, 0)); // one quote stays chosen
        confirm(sync, quotes);
        assertEquals(1, ((ViewGroup) sync.findViewById(R.id.recycler_first_amount)).getChildCount());
        assertEquals(2, chosen.getAdapter().getCount()); // the pairs of a quote kept stay
    }
}

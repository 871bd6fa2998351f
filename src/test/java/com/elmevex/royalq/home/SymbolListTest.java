package com.elmevex.royalq.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the trade tab lists the bound exchange's pairs with live tickers (again after another tab); search narrows it, the price column sorts it. */
@RunWith(AppTestRunner.class)
public class SymbolListTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void listsPairsWithLiveTickersSearchAndSort() throws Exception {
        HomeKit.member(false, true);
        MainActivity main = AppTestKit.open(MainActivity.class);
        SymbolFragment page = HomeKit.tradeTab(main);

        // the ticker feed fills each pair's last price
        AppTestKit.waitFor("live prices", () -> HomeKit.rows(page).stream().allMatch(s -> HomeKit.lastPrice(s) > 0));
        assertTrue(HomeKit.lastPrice("BTCUSDT") > 10000 && HomeKit.lastPrice("DOGEUSDT") < 1);

        EditText search = page.requireView().findViewById(R.id.edt_search);
        search.setText("eth");
        assertEquals(Arrays.asList("ETHUSDT"), HomeKit.rows(page));
        search.setText("("); // not a pattern: nothing matches, the empty view shows
        assertEquals(Arrays.asList(), HomeKit.rows(page));
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.empty_view).getVisibility());
        search.setText("");
        assertEquals(6, HomeKit.rows(page).size());

        HomeKit.tap(page.requireView().findViewById(R.id.tv_sort_price));
        assertEquals(Arrays.asList("BTCUSDT", "ETHUSDT", "BNBUSDT", "SOLUSDT", "XRPUSDT", "DOGEUSDT"), HomeKit.rows(page));
        HomeKit.tap(page.requireView().findViewById(R.id.tv_sort_price));
        assertEquals(Arrays.asList("DOGEUSDT", "XRPUSDT", "SOLUSDT", "BNBUSDT", "ETHUSDT", "BTCUSDT"), HomeKit.rows(page));

        // after a look at the home tab the trade tab's prices move again
        HomeKit.tap(main.findViewById(R.id.ll_home));
        HomeKit.tap(main.findViewById(R.id.ll_transaction));
        AppTestKit.pass(1500); // the home tab's own ticker socket closes
        double back = HomeKit.lastPrice("BTCUSDT");
        AppTestKit.waitFor("prices moving again", () -> HomeKit.lastPrice("BTCUSDT") != back);
    }
}

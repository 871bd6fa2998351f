/*
 * Checks two screens of the trading app against a test server started once for the class: the
 * trade records and log of one strategy pair, and the profit the bills screen shows for the day.
 * Each test sets up the account and a running strategy on the pair through TradeKit, then drives
 * the activities with taps. It waits on visible texts before asserting. Expected figures are taken
 * from the server's own answers, such as the day count, rather than fixed totals.
 */
package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Jobs: a pair's trade records and its log, from its details, filled from the orders the stand-in's strategy made; and the bills with the profit a sale made. */
@RunWith(AppTestRunner.class)
public class TradeRecordsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The server starts once before any test, so both tests share its state; each test still
        // sets up its own account and pair.
        AppTestKit.startServer();
    }

    /**
     * Posts a manual order for the pair to mCover, or to mProfit for any other route name. Fields
     * are read as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
     * last name. blockingFirst waits for the reply, so the order exists before any screen loads.
     */
    private static void order(String route, String... fields) {
        JsonObject body = new JsonObject();
        body.addProperty("exchange", "binance");
        body.addProperty("symbol", "SOLUSDT");
        for (int i = 0; i < fields.length; i += 2) body.addProperty(fields[i], fields[i + 1]);
        if (route.equals("mCover")) HttpManager.INSTANCE.getApiService().mCover(body).blockingFirst();
        else HttpManager.INSTANCE.getApiService().mProfit(body).blockingFirst();
    }

    @Test
    public void recordsAndLogOfAPair() throws Exception {
        TradeKit.member();
        TradeKit.running("SOLUSDT", "20");
        order("mCover", "coverPrice", "0", "coverAmount", "40", "coverDirect", "0"); // a manual cover at the market price
        StrategyDetailsActivity details = TradeKit.details(AppTestKit.open(MainActivity.class), "SOLUSDT");

        tap(details.findViewById(R.id.tv_order));
        Activity records = AppTestKit.next(details);
        // The records list fills after the screen opens, so reading texts before "Manual buy"
        // shows would see an incomplete list.
        AppTestKit.waitFor("the records", () -> AppTestKit.visibleTexts(records).contains("Manual buy"));
        List<String> texts = AppTestKit.visibleTexts(records);
        // The manual order was placed after the strategy's own buy and must be listed above it:
        // "Manual buy" and its 39.99 fill for the 40 cover amount come before the first plain
        // "Buy", and the 19.99 fill comes after it.
        int manual = texts.indexOf("Manual buy"), first = texts.indexOf("Buy");
        assertTrue(texts.toString(), manual < first && texts.indexOf("Filled amount：39.99 USDT") < first);
        assertTrue(texts.toString(), texts.indexOf("Filled amount：19.99 USDT") > first);

        tap(details.findViewById(R.id.tv_log));
        Activity log = AppTestKit.next(details);
        // Waits until more than three texts show, then checks for both the manual cover's fill
        // entry and the strategy's start entry.
        AppTestKit.waitFor("the log", () -> AppTestKit.visibleTexts(log).size() > 3);
        String entries = AppTestKit.visibleTexts(log).toString();
        assertTrue(entries, entries.contains("SOL/USDT Manual cover - Buy filled"));
        assertTrue(entries, entries.contains("SOL/USDT strategy started"));
    }

    @Test
    public void billsShowTheProfitOfASale() throws Exception {
        TradeKit.member();
        TradeKit.running("SOLUSDT", "20");
        TradeKit.closed("SOLUSDT"); // stopped (else it buys again at the next price) and sold at the market price
        // signum accepts any scale of zero, such as "0" or "0.00", where BigDecimal.equals would
        // not.
        assertEquals(0, new BigDecimal(TradeKit.position("SOLUSDT")).signum());
        // Today's profit is read from the countDay API before the screen opens, so the screen is
        // compared with the server's own figure.
        String today = HttpManager.INSTANCE.getApiService().countDay(1, 0, null).blockingFirst().getData().getData().getToday();

        MainActivity main = AppTestKit.open(MainActivity.class);
        AppTestKit.pass(2000);
        BillActivity bills = TradeKit.bills(main);
        AppTestKit.waitFor("today's profit", () -> TradeKit.text(bills, R.id.tv_today_profit).matches("-?[0-9,.]+"));
        // Commas are stripped and compareTo ignores scale, so "1,234.50" on screen matches 1234.5
        // from the server.
        assertEquals(0, new BigDecimal(today).compareTo(new BigDecimal(TradeKit.text(bills, R.id.tv_today_profit).replace(",", ""))));
        // The day's row shows the amount without trailing zeros plus " USDT", for example 1.50 as
        // "1.5 USDT". toPlainString avoids the exponent form that toString gives for values such
        // as 0.00001.
        AppTestKit.waitFor("the day's row", () -> AppTestKit.visibleTexts(bills).contains(new BigDecimal(today).stripTrailingZeros().toPlainString() + " USDT"));
    }
}

/*
 * Robolectric tests of price alerts, reached from the More services screen by a new member in each
 * test, against a server started once for the class. The first test collects the first three
 * symbols offered, checks them in the alert list and on the server, then moves the last row to the
 * top in edit mode and waits for the server to store the new order. The second collects BTCUSDT on
 * binance, sets two price lines just above and below the live price, and waits for the push socket
 * to raise a PriceNoticeDialog. The server's subscriptions are then counted by status.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.member.MemberKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.home.MoreServicesActivity;
import com.elmevex.royalq.dialog.PriceNoticeDialog;
import com.elmevex.royalq.exchange.ExchangeInfo;
import com.elmevex.royalq.module.CollSymbolsRequest;
import com.elmevex.royalq.module.PriceSubscribeBean;
import com.elmevex.royalq.module.SupportSymbolBean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs: price alerts: symbols collected, listed and reordered; an alert set and fired. */
@RunWith(AppTestRunner.class)
public class PriceNoticeTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The symbols of a list's rows, top to bottom. */
    private static List<String> symbols(Activity screen, RecyclerView list) {
        // Laying out first attaches the rows; only rows that are attached are read, so this relies
        // on the lists here being short enough to fit on screen.
        MemberKit.laidOut(screen);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(com.royalq.royalq.R.id.tv_symbol)).getText().toString());
        return out;
    }

    private static List<String> collected() {
        List<String> out = new ArrayList<>();
        // The server's list of the member's collected symbols, in the order it stores them.
        for (SupportSymbolBean s : HttpManager.INSTANCE.getApiService().getSupportSymbols(null, 1).blockingFirst().getData().getList()) out.add(s.getSymbol());
        return out;
    }

    @Test
    public void symbolsAreCollectedListedAndReordered() throws Exception {
        MemberKit.newMember("alerts");
        MoreServicesActivity more = MemberKit.fromHome(R.string.more);
        MemberKit.tapText(more, more.getString(R.string.price_notice));
        PriceNoticeActivity notices = AppTestKit.next(more);
        tap(notices, R.id.iv_add);
        SymbolSelectActivity select = AppTestKit.next(notices);
        RecyclerView offered = select.findViewById(R.id.recycler_view);
        AppTestKit.waitFor("the symbols", () -> offered.getAdapter().getItemCount() >= 3);
        // The first three rows on screen are remembered before those same rows are tapped.
        List<String> picked = symbols(select, offered).subList(0, 3);
        for (int i = 0; i < 3; i++) tap(offered.getChildAt(i));
        tap(select.findViewById(R.id.title_bar).findViewById(R.id.tv_right));
        AppTestKit.waitFor("the collection", select::isFinishing);
        // The select screen's result reaches the alert list only when it is passed back by hand;
        // OK with no data is enough for the list to reload.
        shadowOf(notices).receiveResult(shadowOf(notices).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        RecyclerView list = notices.findViewById(R.id.recycler_view);
        AppTestKit.waitFor("the alert list", () -> list.getAdapter().getItemCount() == 3);
        List<String> shown = symbols(notices, list);
        // The symbols are compared as a set because the list need not keep the order in which they
        // were picked.
        assertTrue(shown + " " + picked, shown.containsAll(picked));
        assertEquals(3, collected().size());

        tap(notices, R.id.iv_edit);
        MemberKit.laidOut(notices);
        tap(list.getChildAt(2).findViewById(R.id.iv_top)); // the last one moved to the top
        List<String> moved = symbols(notices, list);
        // Moving the third row to the top gives the order third, first, second.
        assertEquals(Arrays.asList(shown.get(2), shown.get(0), shown.get(1)), moved);
        tap(notices, R.id.tv_finish);
        List<String> expected = new ArrayList<>();
        // The rows show a slash that the server omits, so "BTC/USDT" is compared as "BTCUSDT".
        for (String symbol : moved) expected.add(symbol.replace("/", ""));
        AppTestKit.waitFor("the new order", () -> collected().equals(expected));
    }

    @Test
    public void priceLineIsSetAndFiredThroughThePushSocket() throws Exception {
        MemberKit.newMember("fired");
        long btc = 0;
        // The symbol id is taken from binance's list; btc stays 0 if BTCUSDT is absent.
        for (SupportSymbolBean s : HttpManager.INSTANCE.getApiService().getSupportSymbols("binance", null).blockingFirst().getData().getList()) {
            if (s.getSymbol().equals("BTCUSDT")) btc = s.getId();
        }
        HttpManager.INSTANCE.getApiService().collSymbols(new CollSymbolsRequest(new ArrayList<>(Arrays.asList(btc)))).blockingFirst();
        PriceNoticeSetActivity set = MemberKit.alertOfTheOnlyPair(); // the main screen below opens the push socket
        tap(set, R.id.iv_price_set);
        // The create button is disabled until a price is typed.
        assertFalse(set.findViewById(R.id.tv_create_reminder).isEnabled()); // no price yet
        AppTestKit.waitFor("the ticker", () -> ExchangeInfo.Companion.getInstance().getMarketBean("binance", "BTCUSDT") != null
                && Double.parseDouble(String.valueOf(ExchangeInfo.Companion.getInstance().getMarketBean("binance", "BTCUSDT").getLastPrice()).replace("null", "0")) > 0);
        BigDecimal last = new BigDecimal(ExchangeInfo.Companion.getInstance().getMarketBean("binance", "BTCUSDT").getLastPrice());
        for (String factor : new String[] {"1.0004", "0.9996"}) { // one of them is soon crossed
            // The lines sit 0.04% above and below the last price, cut down to two decimals: a last
            // price of 50000 gives "50020.00" and "49980.00".
            String price = last.multiply(new BigDecimal(factor)).setScale(2, RoundingMode.DOWN).toPlainString();
            MemberKit.type(set, R.id.edt_price, price);
            assertTrue(price + " typed as " + ((TextView) set.findViewById(R.id.edt_price)).getText(), set.findViewById(R.id.tv_create_reminder).isEnabled());
            tap(set, R.id.tv_create_reminder);
            try {
                // The price field clearing is the sign that the alert was created; on a timeout
                // the price, the last price and the latest toast are added to the failure.
                AppTestKit.waitFor("the alert", () -> ((TextView) set.findViewById(R.id.edt_price)).getText().length() == 0);
            } catch (AssertionError e) {
                throw new AssertionError(price + " from " + last + ": " + ShadowToast.getTextOfLatestToast(), e);
            }
        }
        assertEquals(2, alerts("open"));

        // among the dialogs shown: a loading dialog may show above it
        AppTestKit.waitFor("the alert fired", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof PriceNoticeDialog && d.isShowing()));
        // Only the first PriceNoticeDialog is read, and its visible text must name BTC.
        android.app.Dialog fired = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PriceNoticeDialog).findFirst().get();
        assertTrue(AppTestKit.visibleTexts(fired.getWindow().getDecorView()).toString().contains("BTC"));
        int closed = alerts("close"); // the price may have crossed the other line too by now
        // Alerts may only move from open to closed, so at least one must be closed and the two
        // counts must still add up to 2.
        assertTrue(closed >= 1 && closed + alerts("open") == 2);
    }

    private static int alerts(String status) {
        int n = 0;
        // Counts the member's priceLine subscriptions for binance BTCUSDT whose status equals the
        // given string exactly.
        for (PriceSubscribeBean b : HttpManager.INSTANCE.getApiService().getPriceSubscribe("binance", "BTCUSDT", "priceLine").blockingFirst().getData().getList()) {
            if (status.equals(b.getStatus())) n++;
        }
        return n;
    }
}

/*
 * Drives the trade tab's batch mode the way a user would. A paid member with a bound key saves
 * trade settings, opens the trade tab, switches the list into batch mode, checks rows and picks an
 * action by its label on one page of the batch panel. The test then answers the alert and waits
 * until the server state read through HomeKit.pairs, and often the list itself, reflects the
 * result. The tests cover starting, stopping and selling out, a pair that moves in the list after
 * starting, refused starts, turning cover off, making strategies one-shot, conflicts between
 * running strategies that share an asset, and the first-price rate with its clearing inputs.
 */
package com.elmevex.royalq.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.module.SymbolsBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: the trade tab's batch actions start, sell out and stop the checked strategies, each after its confirmation. */
@RunWith(AppTestRunner.class)
public class StrategyBatchTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /**
     * The names are sorted in natural order so that comparisons ignore the order the server lists
     * pairs in.
     */
    private static List<String> names(List<SymbolsBean> pairs) {
        List<String> out = new ArrayList<>();
        for (SymbolsBean s : pairs) out.add(s.getSymbol());
        out.sort(null);
        return out;
    }

    /**
     * A null status lists all pairs whatever their set status; a symbol that is absent fails with
     * its name as the message.
     */
    private static double held(String symbol) {
        for (SymbolsBean s : HomeKit.pairs(null)) if (s.getSymbol().equals(symbol)) return Double.parseDouble(s.getTradeQty());
        throw new AssertionError(symbol);
    }

    @Test
    public void startsSellsOutAndStopsCheckedStrategies() throws Exception {
        HomeKit.member(true, true);
        HomeKit.tradeSettings("BTCUSDT", "ETHUSDT");
        MainActivity main = AppTestKit.open(MainActivity.class);
        SymbolFragment page = HomeKit.tradeTab(main);
        // Batch mode puts a check box on each row, which HomeKit.check taps.
        HomeKit.tap(page.requireView().findViewById(R.id.tv_batch));

        HomeKit.check(page, "BTCUSDT");
        HomeKit.check(page, "ETHUSDT");
        // The action cell is matched by its label string, so the button follows the string
        // resource.
        HomeKit.batch(page, main.getString(R.string.start));
        assertEquals(main.getString(R.string.strategy_strat_tip), HomeKit.confirm());
        // Because the names are sorted, the order in which the server returns the two pairs does
        // not matter.
        AppTestKit.waitFor("both started", () -> names(HomeKit.pairs("start")).equals(Arrays.asList("BTCUSDT", "ETHUSDT")));
        // the started strategies buy their first order on the next price
        AppTestKit.waitFor("the first orders", () -> held("BTCUSDT") > 0 && held("ETHUSDT") > 0);
        HomeKit.tap(main.findViewById(R.id.ll_home)); // the user looks at the home tab and comes back: the list reloads
        HomeKit.tap(main.findViewById(R.id.ll_transaction));
        // This counts the rows the adapter holds with a positive trade quantity, which must be
        // exactly two after the reload.
        AppTestKit.waitFor("the positions listed", () -> HomeKit.adapter(page).getDataList().stream()
                .filter(s -> Double.parseDouble(s.getTradeQty()) > 0).count() == 2);

        HomeKit.tap(page.requireView().findViewById(R.id.tv_check_all));
        // stopped first: a running strategy buys its first order again on the next price
        HomeKit.batch(page, main.getString(R.string.pause));
        // The stop alert's message must match, and once it is confirmed no pair is left running.
        assertEquals(main.getString(R.string.strategy_stop_tip), HomeKit.confirm());
        AppTestKit.waitFor("both stopped", () -> HomeKit.pairs("start").isEmpty());
        // Stopping keeps both pairs listed, now under the "stop" status.
        assertEquals(Arrays.asList("BTCUSDT", "ETHUSDT"), names(HomeKit.pairs("stop")));

        HomeKit.batch(page, main.getString(R.string.sell_position));
        assertEquals(main.getString(R.string.sell_all_tips), HomeKit.confirm());
        // Selling out leaves a trade quantity of 0 on each pair.
        AppTestKit.waitFor("both sold out", () -> held("BTCUSDT") == 0 && held("ETHUSDT") == 0);
    }

    @Test
    public void actsOnTheCheckedPairAfterTheListReorders() throws Exception {
        HomeKit.member(true, true);
        HomeKit.tradeSettings("BTCUSDT", "ETHUSDT", "BNBUSDT", "SOLUSDT", "XRPUSDT", "DOGEUSDT");
        MainActivity main = AppTestKit.open(MainActivity.class);
        SymbolFragment page = HomeKit.tradeTab(main);
        HomeKit.tap(page.requireView().findViewById(R.id.tv_batch));
        // Index 5 is the last of the six rows that tradeTab waited for.
        String last = HomeKit.rows(page).get(5);
        HomeKit.check(page, last);
        HomeKit.batch(page, main.getString(R.string.start));
        assertEquals(main.getString(R.string.strategy_strat_tip), HomeKit.confirm());
        // the list reloads with the running pair on top, the check kept
        AppTestKit.waitFor("the started pair on top", () -> HomeKit.rows(page).indexOf(last) == 0);
        // Pause must act on the pair at its new index 0; if the check had stayed on the old
        // position, it would stop a pair that was not running and "start" would never empty.
        HomeKit.batch(page, main.getString(R.string.pause));
        assertEquals(main.getString(R.string.strategy_stop_tip), HomeKit.confirm());
        AppTestKit.waitFor("the checked pair stopped", () -> HomeKit.pairs("start").isEmpty());
    }

    @Test
    public void startRefusesPairsWithoutSettingsAndUsersWithoutMembership() throws Exception {
        HomeKit.member(true, true);
        HomeKit.tradeSettings("BTCUSDT");
        MainActivity main = AppTestKit.open(MainActivity.class);
        SymbolFragment page = HomeKit.tradeTab(main);
        HomeKit.tap(page.requireView().findViewById(R.id.tv_batch));
        HomeKit.batch(page, main.getString(R.string.start)); // nothing checked
        // An empty selection shows only a toast, with no alert.
        assertEquals(main.getString(R.string.plz_select_coin), ShadowToast.getTextOfLatestToast());
        HomeKit.check(page, "BTCUSDT");
        HomeKit.check(page, "SOLUSDT"); // no trade settings: the whole batch is refused
        HomeKit.batch(page, main.getString(R.string.start));
        // The toast names the missing settings, and the check below shows that neither pair was
        // started.
        assertEquals(main.getString(R.string.trade_set_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(HomeKit.pairs("start").isEmpty());

        // A new member without membership but with a key bound; the page is reopened for this
        // user.
        HomeKit.member(false, true); // not a member: the required steps open instead
        main = AppTestKit.open(MainActivity.class);
        page = HomeKit.tradeTab(main);
        HomeKit.tap(page.requireView().findViewById(R.id.tv_batch));
        HomeKit.batch(page, main.getString(R.string.start));
        // For a non-member, start opens the required-steps loading screen instead of the confirm
        // alert.
        assertEquals(RequiredLoadingActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turnsCoverOffAndMakesStrategiesOneShot() throws Exception {
        HomeKit.member(true, true);
        HomeKit.tradeSettings("BTCUSDT", "ETHUSDT");
        MainActivity main = AppTestKit.open(MainActivity.class);
        SymbolFragment page = HomeKit.tradeTab(main);
        HomeKit.tap(page.requireView().findViewById(R.id.tv_batch));
        HomeKit.check(page, "BTCUSDT");
        HomeKit.check(page, "ETHUSDT");
        ((androidx.viewpager2.widget.ViewPager2) page.requireView().findViewById(R.id.pager_batch)).setCurrentItem(1, false); // the user swipes to the cover actions
        AppTestKit.idle();

        HomeKit.batch(page, main.getString(R.string.close_call));
        // Turning cover off sets coverStatus to "stop" on both checked pairs.
        assertEquals(main.getString(R.string.close_call_tips), HomeKit.confirm());
        AppTestKit.waitFor("the cover off", () -> HomeKit.pairs(null).stream().filter(s -> "stop".equals(s.getCoverStatus())).count() == 2);
        HomeKit.batch(page, main.getString(R.string.strategy_one));
        // One-shot sets loop to 1 on both, and no confirmation alert is answered for it.
        AppTestKit.waitFor("one-shot", () -> HomeKit.pairs(null).stream().filter(s -> s.getLoop() == 1).count() == 2);
        // Neither action starts a strategy, so both pairs stay stopped.
        assertEquals(Arrays.asList("BTCUSDT", "ETHUSDT"), names(HomeKit.pairs("stop")));
    }

    /** The quote tab tapped and the pair's row checked once the list holds that quote's pairs. */
    private static void checkOn(SymbolFragment page, String quote, String symbol) {
        HomeKit.quote(page, quote);
        // The wait needs both conditions: every row ending with the quote (for example "ETHBTC" on
        // "BTC") means the old quote's rows are gone, so check finds the symbol's index in the new
        // list.
        AppTestKit.waitFor("the " + quote + " pairs", () -> HomeKit.rows(page).contains(symbol)
                && HomeKit.rows(page).stream().allMatch(s -> s.endsWith(quote)));
        HomeKit.check(page, symbol);
    }

    /** Whether the list shows the pair's row as given. */
    private static boolean listed(SymbolFragment page, String symbol, java.util.function.Predicate<SymbolsBean> as) {
        // This reads the adapter's data, so it checks what the list shows rather than what the
        // server holds.
        return HomeKit.adapter(page).getDataList().stream().anyMatch(s -> s.getSymbol().equals(symbol) && as.test(s));
    }

    /** The showing alert with this message, once there, answered with the button (DialogInterface.BUTTON_...). */
    private static void answer(String message, int button) {
        // The alert is matched by its exact message rather than by being newest, because a
        // reload's loading dialog can open over it.
        java.util.function.Supplier<androidx.appcompat.app.AlertDialog> alert = () -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()
                        && message.equals(((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString())) {
                    return (androidx.appcompat.app.AlertDialog) d;
                }
            }
            return null;
        };
        AppTestKit.waitFor("the alert \"" + message + "\"", () -> alert.get() != null);
        // The alert is looked up again after the wait, and the given button is clicked on that
        // instance.
        alert.get().getButton(button).performClick();
        AppTestKit.idle();
    }

    @Test
    public void startAndSellOutAskToStopRunningStrategiesThatShareAnAsset() throws Exception {
        HomeKit.member(true, true);
        HomeKit.tradeSettings("BTCUSDT");
        // ETH/BTC takes its profit only at +50 %: its position stays, whatever the prices do, until sold out
        com.elmevex.royalq.api.HttpManager.INSTANCE.getApiService().tradeSet(new com.elmevex.royalq.module.TradeSetRequest(
                Arrays.asList(new com.elmevex.royalq.module.TradeSetRequest.Cover(15.0, 0.003, 0.03, 1.0, null, null)),
                "binance", null, 15, 0, "ETHBTC", 0.003, 0.5, 0, null, null, null, null, null)).blockingFirst();
        MainActivity main = AppTestKit.open(MainActivity.class);
        SymbolFragment page = HomeKit.tradeTab(main);
        HomeKit.tap(page.requireView().findViewById(R.id.tv_batch));
        checkOn(page, "BTC", "ETHBTC");
        HomeKit.batch(page, main.getString(R.string.start));
        answer(main.getString(R.string.strategy_strat_tip), DialogInterface.BUTTON_POSITIVE); // nothing else runs yet
        // a second after the start the list reloads (its loading dialog would cover a later alert)
        AppTestKit.waitFor("ETH/BTC listed as running", () -> listed(page, "ETHBTC", s -> "start".equals(s.getSetStatus())));
        // ETH/BTC has to hold a position, because that holding is what makes it conflict with
        // BTC/USDT below.
        AppTestKit.waitFor("ETH/BTC bought", () -> held("ETHBTC") > 0);

        // starting BTC/USDT: the running ETH/BTC holds BTC too; the user stops it, then confirms the start
        checkOn(page, "USDT", "BTCUSDT");
        HomeKit.batch(page, main.getString(R.string.start));
        // The conflict message names the running pair in both of its slots; confirming it stops
        // ETH/BTC, after which the usual start alert follows.
        answer(main.getString(R.string.strategy_conflict_tips, "ETH/BTC", "ETH/BTC"), DialogInterface.BUTTON_POSITIVE);
        answer(main.getString(R.string.strategy_strat_tip), DialogInterface.BUTTON_POSITIVE);
        AppTestKit.waitFor("BTC/USDT listed as running", () -> listed(page, "BTCUSDT", s -> "start".equals(s.getSetStatus())));
        // Only BTC/USDT is running now, since ETH/BTC was stopped in the previous step.
        assertEquals(Arrays.asList("BTCUSDT"), names(HomeKit.pairs("start")));

        // starting ETH/BTC again names BTC/USDT; the user cancels and nothing changes
        checkOn(page, "BTC", "ETHBTC");
        HomeKit.batch(page, main.getString(R.string.start));
        // The negative button cancels, so neither the stop nor the start goes ahead.
        answer(main.getString(R.string.strategy_conflict_tips, "BTC/USDT", "BTC/USDT"), DialogInterface.BUTTON_NEGATIVE);
        // Allowing 1500 ms means any request sent despite the cancel would show up in the check
        // that follows.
        AppTestKit.pass(1500);
        assertEquals(Arrays.asList("BTCUSDT"), names(HomeKit.pairs("start")));

        // selling out ETH/BTC asks to stop BTC/USDT first: stopped, then sold, and the list shows it
        HomeKit.batch(page, main.getString(R.string.sell_position));
        // Confirming stops BTC/USDT first and then sells out ETH/BTC, which is why nothing is left
        // running afterwards.
        answer(main.getString(R.string.strategy_sell_conflict_tips, "BTC/USDT", "BTC/USDT"), DialogInterface.BUTTON_POSITIVE);
        AppTestKit.waitFor("ETH/BTC listed as sold out", () -> listed(page, "ETHBTC", s -> Double.parseDouble(s.getTradeQty()) == 0));
        assertEquals(0, held("ETHBTC"), 0);
        assertTrue(HomeKit.pairs("start").isEmpty());
    }

    private static double firstPrice(String symbol) {
        // The first price is taken from the first entry that the trade-set read returns for the
        // pair.
        return Double.parseDouble(com.elmevex.royalq.api.HttpManager.INSTANCE.getApiService().getTradeSet("binance", symbol, null)
                .blockingFirst().getData().get(0).getFirstPrice());
    }

    /** The first-price action: the rate typed in its dialog, then confirmed. */
    private static void firstPriceRate(SymbolFragment page, String rate) {
        HomeKit.batch(page, page.getString(R.string.first_loss_rate));
        // The newest dialog is the rate dialog that the action just opened.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edt_input)).setText(rate);
        HomeKit.tap(dialog.findViewById(R.id.tv_confirm));
    }

    @Test
    public void setsTheFirstPriceThatFarBelowTheLastPrice() throws Exception {
        HomeKit.member(true, true);
        HomeKit.tradeSettings("BTCUSDT", "DOGEUSDT");
        MainActivity main = AppTestKit.open(MainActivity.class);
        SymbolFragment page = HomeKit.tradeTab(main);
        // The rate is applied to each pair's last price, so both prices must be known before the
        // action runs.
        AppTestKit.waitFor("live prices", () -> HomeKit.lastPrice("BTCUSDT") > 0 && HomeKit.lastPrice("DOGEUSDT") > 0);
        HomeKit.tap(page.requireView().findViewById(R.id.tv_batch));
        HomeKit.check(page, "BTCUSDT");
        HomeKit.check(page, "DOGEUSDT");
        ((androidx.viewpager2.widget.ViewPager2) page.requireView().findViewById(R.id.pager_batch)).setCurrentItem(2, false);
        AppTestKit.idle();

        // The prices are read before the action, so the later comparisons use the same base that
        // the app used.
        double btc = HomeKit.lastPrice("BTCUSDT"), doge = HomeKit.lastPrice("DOGEUSDT");
        firstPriceRate(page, "10"); // 10 % below the last price, cut to the pair's digits
        AppTestKit.waitFor("the first prices", () -> firstPrice("BTCUSDT") > 0 && firstPrice("DOGEUSDT") > 0);
        // For example, a last price of 60000 gives an expected 54000, with a tolerance of 2 % of
        // 60000 (1200) that covers price moves and the cut to the pair's digits.
        assertEquals(btc * 0.9, firstPrice("BTCUSDT"), btc * 0.02);
        assertEquals(doge * 0.9, firstPrice("DOGEUSDT"), doge * 0.02);
        // The DOGE first price must print in no more than seven characters, as "0.12345" does, so
        // for a price below 1 that means at most five decimals.
        assertTrue(String.valueOf(firstPrice("DOGEUSDT")).length() <= "0.12345".length());

        firstPriceRate(page, "150"); // more than the whole price: no first price
        // The rate of 150 clears the first price on both pairs, reading 0.
        AppTestKit.waitFor("cleared", () -> firstPrice("BTCUSDT") == 0 && firstPrice("DOGEUSDT") == 0);
        firstPriceRate(page, "10");
        // Only BTC is waited for here before the empty input clears both pairs again.
        AppTestKit.waitFor("set again", () -> firstPrice("BTCUSDT") > 0);
        firstPriceRate(page, ""); // nothing typed: no first price
        AppTestKit.waitFor("cleared again", () -> firstPrice("BTCUSDT") == 0 && firstPrice("DOGEUSDT") == 0);
    }
}

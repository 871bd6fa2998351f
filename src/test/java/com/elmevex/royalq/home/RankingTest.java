/*
 * Checks that the home tab lists running strategies and that its hot and 24h-volume pages rank the
 * pairs those strategies traded. A paid member with a bound key saves settings for two pairs,
 * starts both with one API call and waits for their first orders. Only after that is the main
 * screen opened. The home pager's pages are found by the tags "f0", "f1" and "f2", which
 * ViewPager2's FragmentStateAdapter gives to positions 0, 1 and 2. The pager is moved to a page
 * before its tag is looked up. ranked reads a page's adapter through reflection, so its row type
 * is never named here.
 */
package com.elmevex.royalq.home;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the home tab lists the running strategies; its hot list and 24h volume rank the pairs that the strategies traded. */
@RunWith(AppTestRunner.class)
public class RankingTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The symbols a ranking page's list holds, in its order. */
    private static List<String> ranked(androidx.fragment.app.Fragment page) {
        // An empty result makes the waits below keep polling rather than fail.
        List<String> out = new ArrayList<>();
        try {
            Object adapter = ((RecyclerView) page.requireView().findViewById(R.id.recycler_view)).getAdapter();
            // The rows sit in the adapter's field named "list", and each row's symbol comes from
            // its getSymbol method, called reflectively.
            java.lang.reflect.Field field = adapter.getClass().getDeclaredField("list");
            field.setAccessible(true);
            List<?> list = (List<?>) field.get(adapter);
            if (list != null) for (Object row : list) out.add((String) row.getClass().getMethod("getSymbol").invoke(row));
        } catch (ReflectiveOperationException e) {
            // A renamed field or method fails the test here instead of yielding an empty list.
            throw new AssertionError(e);
        }
        return out;
    }

    @Test
    public void ranksTradedPairsByOrdersAndVolume() throws Exception {
        HomeKit.member(true, true);
        HomeKit.tradeSettings("XRPUSDT", "DOGEUSDT");
        JsonArray pairs = new JsonArray();
        for (String symbol : new String[] {"XRPUSDT", "DOGEUSDT"}) {
            JsonObject pair = new JsonObject();
            pair.addProperty("exchange", "binance");
            pair.addProperty("symbol", symbol);
            pairs.add(pair);
        }
        // One request starts both pairs; each item names the exchange and the symbol.
        HttpManager.INSTANCE.getApiService().tradeStartBatch(pairs).blockingFirst();
        // A trade quantity above zero means the pair has bought its first order, which is what the
        // rankings count.
        AppTestKit.waitFor("the first orders", () -> HomeKit.pairs("start").stream().allMatch(s -> Double.parseDouble(s.getTradeQty()) > 0));

        MainActivity main = AppTestKit.open(MainActivity.class);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        androidx.fragment.app.Fragment running = home.getChildFragmentManager().findFragmentByTag("f0");
        AppTestKit.waitFor("the running strategies", () -> HomeKit.rows((RecyclerView) running.requireView().findViewById(R.id.recycler_view))
                .containsAll(java.util.Arrays.asList("XRPUSDT", "DOGEUSDT")));
        ViewPager2 tabs = home.requireView().findViewById(R.id.vp_home);
        // Passing false skips the smooth scroll, so the page change completes during the idle that
        // follows.
        tabs.setCurrentItem(1, false);
        AppTestKit.idle();
        androidx.fragment.app.Fragment hot = home.getChildFragmentManager().findFragmentByTag("f1");
        // Both pairs must appear on the page, but their order is not checked.
        AppTestKit.waitFor("the hot list", () -> ranked(hot).contains("XRPUSDT") && ranked(hot).contains("DOGEUSDT"));
        tabs.setCurrentItem(2, false);
        AppTestKit.idle();
        androidx.fragment.app.Fragment vol = home.getChildFragmentManager().findFragmentByTag("f2");
        AppTestKit.waitFor("the volume list", () -> ranked(vol).contains("XRPUSDT") && ranked(vol).contains("DOGEUSDT"));
        // The volume page holds at most ten rows.
        assertTrue(ranked(vol).size() <= 10);
    }
}

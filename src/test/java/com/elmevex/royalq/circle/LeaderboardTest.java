/*
 * Checks the month's leaderboards, opened from a banner in the circle tab. A star opens their
 * strategies to syncing with a share of 0.2. A fan with a paid membership syncs to the star and
 * then builds a trading record. The fan then adds to and sells part of the position until the
 * star's share amount turns non-zero. An operator ad pointing at "rankinglist" is then set, and
 * tapping its banner page must open LeaderboardActivity. The followers board must list the fan,
 * and the owners board must list the star with that share, rounded down. The reward pool, spread
 * over nine views, must equal a tenth of the share, rounded down.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.SyncRequest;
import com.elmevex.royalq.module.SyncSetRequest;
import com.google.gson.JsonObject;

import io.dcloud.component.common.utils.UserBean;

import java.math.BigDecimal;

import net.gardavex.nim.ImTestKit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/**
 * The month's leaderboards, reached from the circle tab's banner when the operator's ad jumps there: followers ranked by the
 * profit their synced strategies made, circle owners by the profit share they received, and the reward pool taken from those shares.
 */
@RunWith(AppTestRunner.class)
public class LeaderboardTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    @Test
    public void bannerOpensMonthLeaderboardsOfSyncedProfitAndShares() throws Exception {
        fresh();
        long n = System.nanoTime();
        String star = "ls" + n + "@mail.example", fan = "lf" + n + "@mail.example";
        register(star);
        tradeRecord(star);
        UserBean starBean = reload(star);
        // The star's sync settings are set to open on binance with a share rate of 0.2.
        HttpManager.INSTANCE.getApiService().syncSet(new SyncSetRequest("star", "open", "binance", 0.2)).blockingFirst();

        register(fan);
        payMembership(fan, 1);
        reload(fan);
        // The fan syncs to the star's id before building their own record, so the sales below
        // follow the sync.
        HttpManager.INSTANCE.getApiService().syncSet(new SyncRequest(starBean.getId(), "fan", "open", "binance", 20, 3, false, null, null)).blockingFirst();
        tradeRecord(fan);
        // The follower's strategy adds to its position and sells a part of it until a sale makes a profit (prices move each second).
        JsonObject pair = new JsonObject();
        pair.addProperty("exchange", "binance");
        pair.addProperty("symbol", "BTCUSDT");
        BigDecimal shared = BigDecimal.ZERO;
        // The loop stops at the first non-zero share or after 30 rounds, each of which takes over
        // a second.
        for (int tries = 0; shared.signum() == 0 && tries < 30; tries++) {
            JsonObject cover = pair.deepCopy();
            cover.addProperty("coverPrice", "0");
            cover.addProperty("coverAmount", "200000");
            HttpManager.INSTANCE.getApiService().mCover(cover).blockingFirst();
            // Just over a second passes between adding and selling, so the sale meets a new price.
            Thread.sleep(1100);
            JsonObject sell = pair.deepCopy();
            sell.addProperty("qty", "2");
            sell.addProperty("profitPrice", "0");
            HttpManager.INSTANCE.getApiService().mProfit(sell).blockingFirst();
            // The share reported for the star is parsed as BigDecimal, so its decimals are kept
            // exactly for the checks below.
            shared = new BigDecimal(HttpManager.INSTANCE.getApiService().fanCount(starBean.getId()).blockingFirst().getData().getAmount());
        }
        assertTrue("no profitable sale", shared.signum() > 0);

        // Sets the operator's group banner ad with a link to "rankinglist", which the banner tap
        // follows.
        world("ad", "{\"type\":\"groupBanner\",\"image\":\"month.png\",\"link\":\"rankinglist\"}");
        MainActivity main = circleTab();
        View banner = tabView(main).findViewById(R.id.banner_circle);
        waitFor("banner shown", () -> banner.getVisibility() == View.VISIBLE && ImTestKit.all(ImTestKit.laidOut(banner), ImageView.class).size() > 0);
        View page = ImTestKit.all(banner, ImageView.class).get(0);
        while (!(page.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) page = (View) page.getParent();
        click(page);
        LeaderboardActivity board = next(main);

        String fanName = fan.substring(0, fan.indexOf('@')), starName = star.substring(0, star.indexOf('@'));
        waitFor("followers ranked", () -> visibleTexts(ImTestKit.laidOut(board.getWindow().getDecorView())).contains(fanName));
        ((android.widget.RadioButton) board.findViewById(R.id.rb_circle_leader)).setChecked(true);
        waitFor("owners ranked", () -> visibleTexts(ImTestKit.laidOut(board.getWindow().getDecorView())).contains(starName));
        // Commas are stripped from the shown profit, and the share is cut to whole units, so a
        // share of 1234.75 must read "1,234 USDT".
        assertEquals(shared.setScale(0, java.math.RoundingMode.DOWN).toPlainString() + " USDT",
                ((TextView) board.findViewById(R.id.tv_profit_1)).getText().toString().replace(",", ""));
        waitFor("the pool", () -> ((TextView) board.findViewById(R.id.tv_number_9)).length() > 0); // its own request
        // The nine pool views are read as one number; digits reading 0,0,0,0,0,0,0,1,2 give
        // "000000012", which parses to 12.
        StringBuilder pool = new StringBuilder();
        for (int id : new int[] {R.id.tv_number_1, R.id.tv_number_2, R.id.tv_number_3, R.id.tv_number_4, R.id.tv_number_5,
                R.id.tv_number_6, R.id.tv_number_7, R.id.tv_number_8, R.id.tv_number_9}) {
            pool.append(((TextView) board.findViewById(id)).getText());
        }
        // A tenth of the share rounded down, so a share of 127.5 gives a pool of 12.
        assertEquals(shared.multiply(new BigDecimal("0.1")).setScale(0, java.math.RoundingMode.DOWN).longValue(), Long.parseLong(pool.toString()));
    }
}

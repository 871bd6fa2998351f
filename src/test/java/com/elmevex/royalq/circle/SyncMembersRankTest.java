/*
 * Builds two stars, each creating a circle, and three followers who sync to them and join their
 * star's circle, then checks what the app shows from that server state. Star A's profit page
 * counts its two syncers, and its members page lists only them. A follower then opens the rankings
 * from the circle tab, where both rankings must put A's side first with the right headcounts, and
 * tapping Basalt Cove opens that circle's home. Calls that name no account, such as circle and
 * join, act for whichever user was set up last, so the order of the set-up lines decides who owns
 * and joins each circle.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.SyncRequest;
import com.elmevex.royalq.module.SyncSetRequest;

import io.dcloud.component.common.utils.UserBean;

import java.util.List;

import net.gardavex.nim.ImTestKit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** A star's sync members and profit page, and the circle rankings from the circle tab, from the syncs the stand-in holds. */
@RunWith(AppTestRunner.class)
public class SyncMembersRankTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /**
     * Registers the account, gives it a trade record and reloads it as the current user, then
     * opens it as a star over binance at the given rate; the returned bean lets use switch back to
     * it later.
     */
    private static UserBean star(String email, double rate) throws Exception {
        register(email);
        tradeRecord(email);
        UserBean me = reload(email);
        HttpManager.INSTANCE.getApiService().syncSet(new SyncSetRequest("star", "open", "binance", rate)).blockingFirst();
        return me;
    }

    /**
     * Pays a membership before syncing, then starts a fan sync to the given star's id, sent as the
     * account just registered.
     */
    private static UserBean follow(String email, UserBean star) throws Exception {
        register(email);
        payMembership(email, 1);
        UserBean me = reload(email);
        HttpManager.INSTANCE.getApiService().syncSet(new SyncRequest(star.getId(), "fan", "open", "binance", 20, 3, false, null, null)).blockingFirst();
        return me;
    }

    /** The texts between the hot ranking's title and the sync ranking's (hot), or from the sync ranking's on. */
    private static List<String> ranking(Activity ranks, boolean hot) {
        // Reads every visible text of the laid-out window in order and slices it by the two
        // titles. For hot the slice runs from the hot title up to the sync title; otherwise it
        // runs from the sync title to the end. A missing title, or a sync title ahead of the hot
        // one, gives an empty list, so the waitFor below keeps polling instead of failing on a bad
        // index.
        List<String> shown = visibleTexts(ImTestKit.laidOut(ranks.getWindow().getDecorView()));
        int from = shown.indexOf(ranks.getString(hot ? R.string.total_hot_rank_title : R.string.total_sync_rank));
        int to = hot ? shown.indexOf(ranks.getString(R.string.total_sync_rank)) : shown.size();
        return from < 0 || to < from ? List.of() : shown.subList(from, to);
    }

    @Test
    public void starSeesSyncMembersAndRankingsOrderStars() throws Exception {
        fresh();
        // nanoTime keeps the emails unique on a shared server; the part before the @ is the name
        // the screens show, such as f1 plus n.
        long n = System.nanoTime();
        String a = "ra" + n + "@mail.example", b = "rb" + n + "@mail.example";
        UserBean starA = star(a, 0.1);
        // Created right after star A's set-up, so A owns Basalt Cove; B owns Tin Harbor the same
        // way.
        String basalt = circle("Basalt Cove", false, 0);
        UserBean starB = star(b, 0.2);
        String tin = circle("Tin Harbor", false, 0);
        UserBean f1 = follow("f1" + n + "@mail.example", starA);
        // Each join follows its follower's set-up, so Basalt Cove ends with A, f1 and f2 (3) and
        // Tin Harbor with B and f3 (2).
        join(basalt);
        follow("f2" + n + "@mail.example", starA);
        join(basalt);
        follow("f3" + n + "@mail.example", starB);
        join(tin);

        // Switches to star A so that the profit page shows A's syncs; the count is awaited because
        // the page fills it after opening.
        use(starA, a);
        Activity profit = open(new android.content.Intent(app(), SyncProfitActivity.class));
        waitFor("followers counted", () -> visibleTexts(profit).contains(profit.getString(R.string.current_sync, "2")));
        click(ImTestKit.laidOut(profit.getWindow().getDecorView()).findViewById(R.id.ll_sync_member));
        Activity members = next(profit);
        waitFor("members", () -> visibleTexts(members).contains("f1" + n) && visibleTexts(members).contains("f2" + n));
        // f3 syncs to B, so it must not be among A's members.
        assertFalse(visibleTexts(members).contains("f3" + n));

        // Any follower would do for the rankings; f1 is used because its bean was kept.
        use(f1, "f1" + n + "@mail.example");
        MainActivity main = circleTab();
        click(tabView(main).findViewById(R.id.iv_rank));
        Activity ranks = next(main);
        // The hot ranking orders circles by participants (Basalt Cove 3, Tin Harbor 2), the sync ranking stars by syncers (A 2, B 1).
        String nameA = a.substring(0, a.indexOf('@')), nameB = b.substring(0, b.indexOf('@'));
        // Both rankings are checked the same way, and in each slice a name is followed by its
        // headcount, so index plus one holds the count.
        for (boolean hot : new boolean[] {true, false}) {
            String first = hot ? "Basalt Cove" : nameA, second = hot ? "Tin Harbor" : nameB;
            waitFor("ranking", () -> ranking(ranks, hot).contains(first));
            List<String> shown = ranking(ranks, hot);
            assertTrue(shown.toString(), shown.indexOf(first) < shown.indexOf(second));
            assertEquals(shown.toString(), hot ? "3 people" : "2 people", shown.get(shown.indexOf(first) + 1));
            assertEquals(shown.toString(), hot ? "2 people" : "1 people", shown.get(shown.indexOf(second) + 1));
        }
        // The click goes to the ancestor with id ll_root, the row's root, found by climbing up
        // from the circle's name text.
        android.view.View row = ImTestKit.withText(ranks.getWindow().getDecorView(), android.widget.TextView.class, "Basalt Cove");
        while (row.getId() != R.id.ll_root) row = (android.view.View) row.getParent();
        click(row);
        Activity circle = next(ranks);
        // The tapped row must lead to the circle's home screen, which shows the name once it has
        // loaded.
        assertEquals(CircleHomeActivity.class, circle.getClass());
        waitFor("the circle", () -> visibleTexts(circle).contains("Basalt Cove"));
    }
}

/*
 * Checks three dialogs as the screens that open them use them. The expiring-membership dialog is
 * opened from the main screen's banner, the invite dialog from the invite screen, and price alerts
 * are pushed while the main screen is open. Each test starts from a fresh install, sets the
 * account's paid days with paidFor where it needs them, and then signs in. The local tap helper
 * clicks between a pause and an idle, so the click's work has run before the assertions. Results
 * are read back through the app's API service with blockingFirst.
 */
package com.elmevex.royalq.dialog;

import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.visibleTexts;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.member.InviteFriendActivity;
import com.elmevex.royalq.module.ActivateBean;
import com.elmevex.royalq.transaction.StrategyDetailsActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dialogs opened from the screens that open them in the app: what each caller does with the answer. */
@RunWith(AppTestRunner.class)
public class DialogCallersTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /**
     * Runs before every test, so no sign-in, preference or membership state carries over from the
     * test before.
     */
    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    /** Tests only: the stand-in's account paid for (outside the app) until days from now. */
    private static void paidFor(int days) throws Exception {
        // With days set to 3, this sends {"email":ACCOUNT,"level":1,"days":3} under the "paid"
        // key. It is called before signIn in both tests that use it.
        AppTestKit.world("paid", "{\"email\":\"" + AppTestKit.ACCOUNT + "\",\"level\":1,\"days\":" + days + "}");
    }

    private static void tap(View view) {
        AppTestKit.pause();
        // performClick returns false when no click listener handled the tap, so a view that
        // ignores taps fails here with its own name in the message.
        assertTrue("nothing listens to " + view, view.performClick());
        // The idle lets the work queued by the click run before the caller asserts.
        AppTestKit.idle();
    }

    private static ActivateBean activation() {
        // Blocks until the first emission of getActivate and returns its data. It is called again
        // inside each waitFor, so every poll sees the server's current state.
        return HttpManager.INSTANCE.getApiService().getActivate().blockingFirst().getData();
    }

    @Test
    public void expiringMembershipTurnsOnAutoRenewalOnlyAndTheExpiryStays() throws Exception {
        paidFor(3);
        AppTestKit.signIn();
        // The expiry is taken before any tap so that it can be compared after the renewal is
        // switched on.
        long expireAt = activation().getExpireAt();
        MainActivity main = open(MainActivity.class);
        // The banner title is filled only once the data has loaded, so its text length is awaited
        // before reading it.
        AppTestKit.waitFor("the expiry banner", () -> ((TextView) main.findViewById(R.id.tv_expire_title)).length() > 0);
        TextView more = main.findViewById(R.id.tv_more);
        // The 3 days set by paidFor(3) appear as "expires in 3 days".
        assertEquals("Your membership expires in 3 days", ((TextView) main.findViewById(R.id.tv_expire_title)).getText().toString());
        assertEquals(View.VISIBLE, more.getVisibility());
        tap(more);
        Dialog expiring = ShadowDialog.getLatestDialog();
        assertTrue(expiring instanceof ExpiringDialog);
        assertTrue(visibleTexts(expiring.getWindow().getDecorView()).contains(main.getString(R.string.expiring_desc)));
        tap(expiring.findViewById(R.id.tv_confirm));
        // Confirming only flips autoRenew on the server, which is polled here until it reads true.
        waitFor("auto-renewal on", () -> activation().getAutoRenew());
        waitFor("the link hidden", () -> more.getVisibility() == View.GONE);
        assertFalse(expiring.isShowing());
        assertEquals(expireAt, activation().getExpireAt()); // renewal is left to the expiry: nothing is extended
        // The level stays at the 1 that paidFor set.
        assertEquals(1, activation().getLevel());
    }

    @Test
    public void inviteDialogSharesTheInvitePictureOfItsCaller() throws Exception {
        paidFor(365);
        AppTestKit.signIn();
        // nothing in the app starts this screen (the invite entries open web pages): opened as the manifest allows
        InviteFriendActivity invite = open(InviteFriendActivity.class);
        // Waits until one visible text holds the invite-code label followed by ": ", which shows
        // the code has loaded.
        waitFor("the invite code", () -> visibleTexts(invite).toString().contains(invite.getString(R.string.invite_code) + ": "));
        tap(invite.findViewById(R.id.iv_right));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InviteDialog && dialog.isShowing());
        // The dialog's button ids are taken from com.royalq.royalq.R rather than the app's own R.
        tap(dialog.findViewById(com.royalq.royalq.R.id.tv_save));
        assertEquals(invite.getString(R.string.picture_save_to), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The same dialog object is shown again, and its share button is tapped without reading
        // getLatestDialog a second time.
        tap(invite.findViewById(R.id.iv_right));
        tap(dialog.findViewById(com.royalq.royalq.R.id.tv_share));
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    /** A price line on ETH/USDT from this base that fires at a 1 % move (any price lies further from it): the alert it pushes. */
    private static Dialog alertAt(String base) {
        // The subscription body is built as the API expects it: exchange, symbol, the "priceLine"
        // type, status, and a nested config.
        JsonObject line = new JsonObject();
        line.addProperty("exchange", "binance");
        line.addProperty("symbol", "ETHUSDT");
        line.addProperty("type", "priceLine");
        line.addProperty("status", "open");
        JsonObject config = new JsonObject();
        config.addProperty("type", "diffPercent");
        config.addProperty("price", new java.math.BigDecimal(base));
        // 0.01 is the 1 % move; type "diffPercent" makes the base price a percentage threshold.
        config.addProperty("priceDiff", 0.01);
        line.add("config", config);
        // Blocks until the server has accepted the subscription, so any alert that follows belongs
        // to it.
        HttpManager.INSTANCE.getApiService().priceSubscribe(line).blockingFirst();
        // The dialog's "price" entry must equal this base, compared with compareTo so that scale
        // does not matter. This keeps an alert left from an earlier subscription from ending the
        // wait.
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof PriceNoticeDialog && ShadowDialog.getLatestDialog().isShowing()
                && new java.math.BigDecimal(((PriceNoticeDialog) ShadowDialog.getLatestDialog()).getMap().get("price").toString())
                        .compareTo(config.get("price").getAsBigDecimal()) == 0);
        return ShadowDialog.getLatestDialog();
    }

    private static double latest(java.util.List<String> texts) {
        // Keeps only digits and dots from the first text starting "Latest price ". For example,
        // "Latest price 2,345.67 USDT" yields 2345.67.
        for (String t : texts) if (t.startsWith("Latest price ")) return Double.parseDouble(t.replaceAll("[^0-9.]", ""));
        // Fails with the texts that were searched when no such line is found.
        throw new AssertionError("no latest price in " + texts);
    }

    @Test
    public void priceNoticesFromThePushTellTheMoveAndOpenThePairsStrategy() throws Exception {
        AppTestKit.signIn();
        MainActivity main = open(MainActivity.class); // opens the push socket
        // A base of 1,000,000 lies above the pair's price, so the alert reports a fall.
        Dialog fell = alertAt("1000000");
        java.util.List<String> texts = visibleTexts(fell.getWindow().getDecorView());
        assertEquals("Binance ETH/USDT price change alert", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Falls by 1%"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("Falls by [0-9][0-9,.]* USDT"))); // the amount, not negative
        // The reported price must lie strictly between 100 and the 1,000,000 base.
        assertTrue(texts.toString(), latest(texts) > 100 && latest(texts) < 1000000); // the price the pair reached
        tap(fell.findViewById(R.id.iv_close));
        assertFalse(fell.isShowing());

        // A base of 1 lies below the pair's price, so this alert reports a rise.
        Dialog rose = alertAt("1");
        texts = visibleTexts(rose.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Rises by 1%"));
        assertTrue(texts.toString(), latest(texts) > 100);
        // The trade button closes the dialog and starts StrategyDetailsActivity for the pair named
        // in the alert.
        tap(rose.findViewById(R.id.tv_trade));
        assertFalse(rose.isShowing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StrategyDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("binance", next.getStringExtra("extra_exchange"));
        assertEquals("ETHUSDT", next.getStringExtra("extra_symbol"));
    }
}

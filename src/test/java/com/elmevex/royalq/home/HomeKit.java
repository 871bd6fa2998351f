package com.elmevex.royalq.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.module.CaptchaBean;
import com.elmevex.royalq.module.SymbolsBean;
import com.elmevex.royalq.module.TradeSetRequest;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.component.common.utils.UserBean;
import io.dcloud.component.common.utils.UserInfo;

import org.robolectric.shadows.ShadowDialog;


/** Steps the home-tab tests share: a member of their own, a bound key, trade settings, taps and dialogs. */
final class HomeKit {
    private HomeKit() {
    }

    /** A tap as a user makes it, after the app's guard against double taps (500 ms) has passed. */
    static void tap(View view) {
        pause();
        if (!view.performClick()) throw new AssertionError("nothing listens to " + view);
        AppTestKit.idle();
    }

    /** The user's pause between taps. */
    static void pause() {
        AppTestKit.pause();
    }

    /**
     * A new user of their own, invited by the stand-in's account and registered as the register
     * screen does, then signed in as the login screen does; paid for when paid (test-only), with a
     * Binance key bound when bound.
     */
    static UserBean member(boolean paid, boolean bound) throws Exception {
        AppTestKit.freshInstall();
        String invite = AppTestKit.signIn().getInvite_code();
        String email = "home" + System.nanoTime() % 100000000 + "@quantapp.example";
        JsonObject send = new JsonObject();
        send.addProperty("type", 1);
        send.addProperty("account", email);
        String code = AppTestKit.mailedCode(email, () -> MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(send).blockingFirst());
        JsonObject args = new JsonObject();
        args.addProperty("email", email);
        args.addProperty("verification_code", code);
        args.addProperty("password", "member-pass-1");
        args.addProperty("invite_code", invite);
        captcha(args);
        MemberHttpManager.INSTANCE.getApiService().signup(args).blockingFirst();
        if (paid) AppTestKit.payMembership(email, 1);
        AppTestKit.freshInstall();
        JsonObject login = new JsonObject();
        login.addProperty("login_id", email);
        login.addProperty("password", "member-pass-1");
        captcha(login);
        UserBean user = MemberHttpManager.INSTANCE.getApiService().login(login).blockingFirst().getData();
        UserInfo.Companion.getInstance().setLoginAccount(email);
        UserInfo.Companion.getInstance().setUserInfo(user);
        if (bound) {
            JsonObject again = new JsonObject();
            again.addProperty("type", 1);
            String keyCode = AppTestKit.mailedCode(email, () -> MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(again).blockingFirst());
            JsonObject key = new JsonObject();
            key.addProperty("exchange", "binance");
            key.addProperty("apiKey", "key-" + email);
            key.addProperty("secretKey", "secret-" + email);
            key.addProperty("emailCode", keyCode);
            HttpManager.INSTANCE.getApiService().bindApi(key).blockingFirst();
            UserInfo.Companion.getInstance().refreshExchangeApi(HttpManager.INSTANCE.getApiService().getApi(null, null).blockingFirst().getData());
        }
        return user;
    }

    private static void captcha(JsonObject args) throws InterruptedException {
        CaptchaBean captcha = MemberHttpManager.INSTANCE.getApiService().captcha().blockingFirst();
        args.addProperty("captcha_key", captcha.getKey());
        args.addProperty("captcha_x", AppTestKit.captchaGap(captcha.getKey()));
    }

    /** Trade settings saved on Binance pairs as the strategy settings screen saves them: 15 USDT first, one cover. */
    static void tradeSettings(String... symbols) {
        for (String symbol : symbols) {
            TradeSetRequest.Cover cover = new TradeSetRequest.Cover(15.0, 0.003, 0.03, 1.0, null, null);
            HttpManager.INSTANCE.getApiService().tradeSet(new TradeSetRequest(Arrays.asList(cover), "binance", null, 15, 0, symbol,
                    0.003, 0.013, 0, null, null, null, null, null)).blockingFirst();
        }
    }

    /** The user's Binance pairs as the stand-in holds them now, read through the app's API service. */
    static List<SymbolsBean> pairs(String setStatus) {
        io.dcloud.baselib.net.request.bean.BaseListResponse.DataBean<List<SymbolsBean>> all =
                HttpManager.INSTANCE.getApiService().symbols("binance", null, "all", true, "all", setStatus).blockingFirst().getData();
        return all == null ? new ArrayList<>() : all.getList();
    }

    /** The main screen, its trade tab tapped, and the Binance page once its pairs are listed. */
    static SymbolFragment tradeTab(MainActivity main) {
        tap(main.findViewById(R.id.ll_transaction));
        TransactionFragment trade = (TransactionFragment) main.getSupportFragmentManager().findFragmentByTag("TransactionFragment");
        SymbolFragment page = (SymbolFragment) trade.getMFragments().get(0);
        AppTestKit.waitFor("the Binance pairs", () -> rows(page).size() == 6);
        return page;
    }

    static com.elmevex.royalq.home.adapter.MartinStrategyAdapter adapter(SymbolFragment page) {
        return (com.elmevex.royalq.home.adapter.MartinStrategyAdapter) ((RecyclerView) page.requireView().findViewById(R.id.recycler_view)).getAdapter();
    }

    /** The pairs the list shows, in order. */
    static List<String> rows(SymbolFragment page) {
        return rows((RecyclerView) page.requireView().findViewById(R.id.recycler_view));
    }

    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) return out;
        for (SymbolsBean s : ((com.elmevex.royalq.home.adapter.MartinStrategyAdapter) list.getAdapter()).getDataList()) out.add(s.getSymbol());
        return out;
    }

    /** The last price the app holds for the Binance pair (0 before any). */
    static double lastPrice(String symbol) {
        com.elmevex.royalq.exchange.module.ExchangeMarket market = com.elmevex.royalq.exchange.ExchangeInfo.Companion.getInstance().getMarketBean("binance", symbol);
        return market == null || market.getLastPrice() == null ? 0 : Double.parseDouble(market.getLastPrice());
    }

    /** The quote tab above the list tapped (the list reloads with that quote's pairs). */
    static void quote(SymbolFragment page, String quote) {
        RecyclerView quotes = page.requireView().findViewById(R.id.recycler_quote);
        quotes.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        quotes.layout(0, 0, 1080, 200);
        for (int i = 0; i < quotes.getChildCount(); i++) {
            if (AppTestKit.visibleTexts(quotes.getChildAt(i)).contains(quote)) {
                tap(quotes.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no quote " + quote + " in " + AppTestKit.visibleTexts(quotes));
    }

    /** The row's check box of the pair, tapped in batch mode. */
    static void check(SymbolFragment page, String symbol) {
        RecyclerView list = page.requireView().findViewById(R.id.recycler_view);
        int at = rows(page).indexOf(symbol);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        tap(list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.iv_check));
    }

    /** The batch action of that name (as its cell shows it) on the shown page of the batch panel. */
    static void batch(SymbolFragment page, String name) {
        RecyclerView pages = (RecyclerView) ((ViewGroup) page.requireView().findViewById(R.id.pager_batch)).getChildAt(0);
        for (int p = 0; p < pages.getChildCount(); p++) {
            GridView grid = pages.getChildAt(p).findViewById(R.id.grid_view);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (AppTestKit.visibleTexts(cell).contains(name)) {
                    pause();
                    grid.performItemClick(cell, i, i);
                    AppTestKit.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no batch action " + name);
    }

    /** The message of the next alert shown (after the network answers), then its confirming button tapped. */
    static String confirm() {
        return answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the next alert shown (after the network answers), then the button tapped (DialogInterface.BUTTON_...). */
    static String answer(int button) {
        AppTestKit.waitFor("an alert", () -> alert() != null);
        Dialog dialog = alert();
        confirmed.add(dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        AppTestKit.idle();
        return message;
    }

    /** The newest alert showing and not yet answered; a list reload's loading dialog may have opened over it. */
    private static Dialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing() && !confirmed.contains(d)) return d;
        }
        return null;
    }

    /** A document the operator publishes in the docs service under the menu (outside the app). */
    static void publish(int menu, String title, String body) throws Exception {
        JsonObject doc = new JsonObject();
        doc.addProperty("fatherid", menu);
        doc.addProperty("title", title);
        doc.addProperty("body", body);
        AppTestKit.world("doc", doc.toString());
        AppTestKit.evictHttpCache(); // the app keeps the docs' answers for an hour (their Cache-Control): that hour has passed
    }

    private static final List<Dialog> confirmed = new ArrayList<>();

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

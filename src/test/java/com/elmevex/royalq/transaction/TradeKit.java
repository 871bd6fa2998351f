package com.elmevex.royalq.transaction;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.dcloud.component.common.utils.APIBean;
import io.dcloud.component.common.utils.UserBean;
import io.dcloud.component.common.utils.UserInfo;


/** Steps the trade screens' tests share: a paid member of the stand-in with a Binance key bound as the key screen binds it. */
final class TradeKit {
    private TradeKit() {
    }

    /** The stand-in's account signed in, its membership paid (outside the app) and a Binance key bound. */
    static UserBean member() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.payMembership(AppTestKit.ACCOUNT, 1);
        UserBean user = AppTestKit.signIn();
        JsonObject send = new JsonObject();
        send.addProperty("type", 1);
        send.addProperty("account", AppTestKit.ACCOUNT);
        String code = AppTestKit.mailedCode(AppTestKit.ACCOUNT, () -> MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(send).blockingFirst());
        String key = "key" + System.nanoTime();
        JsonObject bind = new JsonObject();
        bind.addProperty("exchange", "binance");
        bind.addProperty("userId", user.getId());
        bind.addProperty("apiKey", key);
        bind.addProperty("secretKey", "secret" + key);
        bind.addProperty("emailCode", code);
        bind.addProperty("agentGroup", 1);
        HttpManager.INSTANCE.getApiService().bindApi(bind).blockingFirst();
        closed("SOLUSDT"); // what an earlier test of the class left on its pair
        UserInfo.Companion.getInstance().setExchangeApi("binance", new Gson().fromJson("{\"id\":\"0\",\"apiKey\":\"" + key + "\"}", APIBean.class));
        return user;
    }

    /** The pair's strategy stopped and its position sold at the market price, through the app's API. */
    static void closed(String symbol) {
        JsonObject pair = new JsonObject();
        pair.addProperty("exchange", "binance");
        pair.addProperty("symbol", symbol);
        HttpManager.INSTANCE.getApiService().tradeStop(pair).blockingFirst();
        if (new java.math.BigDecimal(position(symbol)).signum() > 0) {
            pair.addProperty("profitPrice", "0");
            pair.addProperty("qty", position(symbol));
            pair.addProperty("profitFull", "1");
            pair.addProperty("profitDirect", "0");
            HttpManager.INSTANCE.getApiService().mProfit(pair).blockingFirst();
        }
    }

    /** A user's tap after a pause: the app drops taps within 500 ms of the last one (its guard reads the real clock). */
    static void tap(android.view.View view) throws InterruptedException {
        AppTestKit.pause();
        if (!view.performClick()) throw new AssertionError("nothing listens to taps on " + view);
        AppTestKit.idle();
    }

    /** Taps the button of the dialog shown last (an AlertDialog's, by which). */
    static void answer(int which) throws InterruptedException {
        tap(((androidx.appcompat.app.AlertDialog) shown(androidx.appcompat.app.AlertDialog.class)).getButton(which));
    }

    /** The main screen's Trade tab, and the strategy details of the pair (e.g. SOLUSDT) its Binance list shows. */
    static StrategyDetailsActivity details(com.elmevex.royalq.MainActivity main, String symbol) throws InterruptedException {
        main.findViewById(com.royalq.royalq.R.id.ll_transaction).performClick();
        AppTestKit.pass(3000);
        androidx.fragment.app.Fragment trade = main.getSupportFragmentManager().findFragmentByTag("TransactionFragment");
        androidx.recyclerview.widget.RecyclerView list = trade.getChildFragmentManager().getFragments().get(0).requireView().findViewById(com.elmevex.royalq.R.id.recycler_view);
        AppTestKit.waitFor("the strategies", () -> list.getChildCount() > 0);
        java.util.List<com.elmevex.royalq.module.SymbolsBean> rows = ((com.elmevex.royalq.home.adapter.MartinStrategyAdapter) list.getAdapter()).getDataList();
        int at = 0;
        while (at < rows.size() && !rows.get(at).getSymbol().equals(symbol)) at++;
        if (at == rows.size()) throw new AssertionError(symbol + " not listed");
        list.scrollToPosition(at);
        AppTestKit.idle();
        tap(list.findViewHolderForAdapterPosition(at).itemView);
        StrategyDetailsActivity details = AppTestKit.next(main);
        AppTestKit.pass(3000);
        return details;
    }

    /** The dialog of the type shown last (a loading dialog may come after it). */
    static android.app.Dialog shown(Class<? extends android.app.Dialog> type) {
        if (showing(type) != null) return showing(type);
        throw new AssertionError("no " + type.getSimpleName() + " shown; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static android.app.Dialog showing(Class<? extends android.app.Dialog> type) {
        java.util.List<android.app.Dialog> all = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) if (type.isInstance(all.get(i)) && all.get(i).isShowing()) return all.get(i);
        return null;
    }

    /**
     * The home tab's "Profit records" entry tapped, and the bills it opens. Its tap passes the app's double-tap guard twice (the
     * entry's and the login check's): when the two checks fall in different milliseconds the second drops it, and the user taps again.
     */
    static BillActivity bills(com.elmevex.royalq.MainActivity main) throws InterruptedException {
        android.view.ViewGroup services = main.getSupportFragmentManager().findFragmentByTag("HomeFragment").requireView().findViewById(com.elmevex.royalq.R.id.recycler_btn);
        AppTestKit.waitFor("the services", () -> services.getChildCount() > 1);
        int at = 0;
        while (!AppTestKit.visibleTexts(services.getChildAt(at)).contains("Profit records")) at++;
        for (int i = 0; i < 3 && org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() == null; i++) tap(services.getChildAt(at));
        return AppTestKit.next(main);
    }

    /** The user comes back to the screen (from another, or from the home screen). */
    static void comeBack(android.app.Activity activity) {
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnResume(activity);
        AppTestKit.pass(3000);
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(android.view.View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    /** The pair's trade settings as the settings screen saves them (first amount, covers of the stand-in's medium template), and the strategy started. */
    static void settings(String symbol, String firstAmount) {
        StringBuilder covers = new StringBuilder();
        double[] rates = {0.035, 0.04, 0.045, 0.052, 0.08, 0.1, 0.12};
        for (int i = 0; i < rates.length; i++) {
            double mut = Math.pow(2, i + 1);
            covers.append(i == 0 ? "" : ",").append("{\"amount\":").append(Double.parseDouble(firstAmount) * mut).append(",\"back\":0.005,\"rate\":")
                    .append(rates[i]).append(",\"mut\":").append(mut).append(",\"takeProfitRate\":0.013,\"takeProfitBack\":0.003}");
        }
        com.elmevex.royalq.module.TradeSetRequest set = new Gson().fromJson("{\"cover\":[" + covers + "],\"exchange\":\"binance\",\"ext\":{\"openDouble\":\"0\"},"
                + "\"firstAmount\":" + firstAmount + ",\"loop\":0,\"symbol\":\"" + symbol + "\",\"takeProfitBack\":0.003,\"takeProfitRate\":0.013,\"firstPrice\":0}",
                com.elmevex.royalq.module.TradeSetRequest.class);
        HttpManager.INSTANCE.getApiService().tradeSet(set).blockingFirst();
    }

    /**
     * The strategy started through the app's API, as the home tab's batch start sends it, and its first buy waited for. (The
     * details screen first asks for 2 USDT on the user's own account, which the stand-in reports only from another area.)
     */
    static void running(String symbol, String firstAmount) {
        settings(symbol, firstAmount);
        JsonObject start = new JsonObject();
        start.addProperty("exchange", "binance");
        start.addProperty("symbol", symbol);
        start.addProperty("firstPrice", 0.0);
        HttpManager.INSTANCE.getApiService().tradeStart(start).blockingFirst();
        AppTestKit.waitFor("the first buy", () -> Double.parseDouble(position(symbol)) > 0);
    }

    /** What the stand-in holds of the pair's position (quantity), through the app's API. */
    static String position(String symbol) {
        return strategy(symbol).getTradeQty();
    }

    static com.elmevex.royalq.module.SymbolsBean strategy(String symbol) {
        return HttpManager.INSTANCE.getApiService().symbols("binance", symbol, "all", true, "all", null).blockingFirst().getData().getList().get(0);
    }
}

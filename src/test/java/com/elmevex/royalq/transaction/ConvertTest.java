package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.tap;
import static com.elmevex.royalq.transaction.TradeKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.dialog.ReminderDialog;
import com.elmevex.royalq.exchange.ExchangeInfo;
import com.elmevex.royalq.exchange.module.ExchangeMarket;
import com.elmevex.royalq.module.ExchangeBalanceBean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: converting small balances, from the Trade tab: the coins on the bound Binance account worth more than 10 USDT listed, those checked sold into USDT. */
@RunWith(AppTestRunner.class)
public class ConvertTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** Tests only: coins the account holds on the exchange account of its bound Binance key (bought there, outside the app). */
    private static void exchangeCoins(String asset, String amount) throws Exception {
        AppTestKit.world("exchange", "{\"email\":\"" + AppTestKit.ACCOUNT + "\",\"exchange\":\"binance\",\"asset\":\"" + asset + "\",\"amount\":\"" + amount + "\"}");
    }

    /** What the stand-in holds on the exchange account, read through the app's API. */
    private static Map<String, BigDecimal> held() {
        Map<String, BigDecimal> out = new HashMap<>();
        for (ExchangeBalanceBean.All a : HttpManager.INSTANCE.getApiService().exchangeBalance("binance", "XRP,DOGE,ETH,USDT", "network").blockingFirst().getData().getAll()) {
            out.put(a.getAsset(), new BigDecimal(a.getFree()));
        }
        return out;
    }

    private static boolean priced(String symbol) {
        ExchangeMarket m = ExchangeInfo.Companion.getInstance().getMarketBean("binance", symbol);
        return m != null && m.getLastPrice() != null && Double.parseDouble(m.getLastPrice()) > 0;
    }

    @Test
    public void smallBalancesConvertedIntoUsdt() throws Exception {
        TradeKit.member();
        exchangeCoins("XRP", "100"); // about 60 USDT
        exchangeCoins("DOGE", "200"); // about 30 USDT
        exchangeCoins("ETH", "0.001"); // about 3 USDT: too little to list
        MainActivity main = AppTestKit.open(MainActivity.class);
        main.findViewById(com.royalq.royalq.R.id.ll_transaction).performClick();
        AppTestKit.pass(3000);
        AppTestKit.waitFor("the prices the screen values the coins at", () -> priced("XRPUSDT") && priced("DOGEUSDT"));
        View entry = main.getSupportFragmentManager().findFragmentByTag("TransactionFragment").requireView().findViewById(R.id.ll_convert_assets);
        tap(entry);
        ConvertActivity convert = AppTestKit.next(main);
        tap(TradeKit.shown(ReminderDialog.class).findViewById(R.id.tv_confirm)); // what converting does, read
        ViewGroup rows = convert.findViewById(R.id.recycler_view);
        AppTestKit.waitFor("the coins", () -> rows.getChildCount() == 2);
        assertEquals("DOGE", text(rows.getChildAt(0), R.id.tv_symbol));
        assertEquals("XRP", text(rows.getChildAt(1), R.id.tv_symbol));

        tap(rows.getChildAt(1));
        assertEquals("1 selected", text(convert, R.id.tv_check_num));
        tap(rows.getChildAt(1)); // unchecked again: nothing chosen, nothing sent
        assertEquals("0 selected", text(convert, R.id.tv_check_num));
        assertFalse(convert.findViewById(R.id.tv_confirm).isEnabled());
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(convert.findViewById(R.id.tv_confirm));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no loading: no call
        assertFalse(convert.isFinishing());

        tap(convert.findViewById(R.id.tv_check_all));
        assertEquals("2 selected", text(convert, R.id.tv_check_num));
        BigDecimal estimate = new BigDecimal(text(convert, R.id.tv_convert_arrive).replace(" USDT", "").replace(",", ""));
        tap(convert.findViewById(R.id.tv_confirm));
        AppTestKit.waitFor("the conversion", convert::isFinishing);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        Map<String, BigDecimal> held = held();
        assertNull(held.get("XRP"));
        assertNull(held.get("DOGE"));
        assertEquals(0, new BigDecimal("0.001").compareTo(held.get("ETH")));
        // sold at the stand-in's price of the moment: within 3% of what the screen estimated
        assertTrue(held + " vs " + estimate, held.get("USDT").subtract(estimate).abs().compareTo(estimate.multiply(new BigDecimal("0.03"))) < 0);

        while (shadowOf(main).getNextStartedActivity() != null) continue; // the screens started so far
        tap(entry); // again the same day: refused
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.convert_time_tips), ShadowToast.getTextOfLatestToast());
    }
}

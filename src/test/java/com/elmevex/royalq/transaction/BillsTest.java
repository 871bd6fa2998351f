package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.module.DayIncomeBean;
import com.elmevex.royalq.module.TradeSetBean;
import com.elmevex.royalq.util.SystemCenter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.tabs.TabLayout;

import io.dcloud.component.common.utils.UserInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs: the bills by symbol (each pair's total profit, highest first, on the exchange picked) and the analysis charts (each day's
 * profit by exchange under its date, the profitable pairs' shares), from what two pairs' trades made on the stand-in.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h780dp") // a phone's screen: the tab's list has room below the bills' header
public class BillsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    private static BigDecimal number(View row, int id) {
        return new BigDecimal(((TextView) row.findViewById(id)).getText().toString().replaceAll("[^0-9.-]", ""));
    }

    /** The bills' answers the app keeps a minute (their Cache-Control) are this class's server's: the next class's screens ask its own. */
    @AfterClass
    public static void leaveNoAnswers() throws Exception {
        AppTestKit.evictHttpCache();
    }

    @Test
    public void billsBySymbolAndAnalysisCharts() throws Exception {
        TradeKit.member();
        for (String pair : new String[] {"SOLUSDT", "XRPUSDT"}) {
            TradeKit.running(pair, "20");
            Thread.sleep(1100); // the stand-in's prices move on each second: the sale makes a profit or a loss
            TradeKit.closed(pair); // stopped, so neither trades again
        }
        List<TradeSetBean> sets = new ArrayList<>(HttpManager.INSTANCE.getApiService().getTradeSet("binance", null, null).blockingFirst().getData());
        sets.sort((a, b) -> new BigDecimal(b.getTotalProfit()).compareTo(new BigDecimal(a.getTotalProfit())));
        BigDecimal total = BigDecimal.ZERO, byDay = BigDecimal.ZERO;
        for (TradeSetBean set : sets) total = total.add(new BigDecimal(set.getTotalProfit()));
        AppTestKit.evictHttpCache();
        List<DayIncomeBean> days = HttpManager.INSTANCE.getApiService().countExchangeDay(30).blockingFirst().getData().getBinance().getList();
        for (DayIncomeBean day : days) byDay = byDay.add(new BigDecimal(day.getTotal()));
        assertEquals(0, total.compareTo(byDay));

        MainActivity main = AppTestKit.open(MainActivity.class);
        AppTestKit.waitFor("the exchanges", () -> SystemCenter.Companion.getInstance().getExchangeList() != null); // the home tab asks for them
        BillActivity bills = TradeKit.bills(main);
        TabLayout tabs = bills.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).select();
        AppTestKit.idle();
        View symbolTab = bills.getSupportFragmentManager().findFragmentByTag("f2").requireView();
        RecyclerView symbols = symbolTab.findViewById(R.id.recycler_view);
        AppTestKit.waitFor("the pairs' profits", () -> symbols.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            TradeSetBean set = sets.get(i);
            assertEquals(set.getSymbol().replace("USDT", "/USDT"), ((TextView) symbols.getChildAt(i).findViewById(R.id.tv_symbol)).getText().toString());
            assertEquals(set.getSymbol(), Double.parseDouble(set.getTotalProfit()), number(symbols.getChildAt(i), R.id.tv_profit).doubleValue(), 0);
        }
        tap(symbolTab.findViewById(R.id.layout_exchange)); // another exchange, where nothing traded
        ViewGroup exchanges = shadowOf(AppTestKit.app()).getLatestPopupWindow().getContentView().findViewById(com.royalq.royalq.R.id.recycler_view);
        int huobi = 0;
        while (!AppTestKit.visibleTexts(exchanges.getChildAt(huobi)).contains("Huobi")) huobi++;
        tap(exchanges.getChildAt(huobi));
        assertEquals("Huobi", TradeKit.text(symbolTab, R.id.tv_exchange));
        AppTestKit.waitFor("Huobi's empty list", () -> symbols.getAdapter().getItemCount() == 0 && symbols.getChildCount() == 0);

        tabs.getTabAt(1).select();
        AppTestKit.idle();
        View analysis = bills.getSupportFragmentManager().findFragmentByTag("f1").requireView();
        BarChart bars = analysis.findViewById(R.id.chart_statistics);
        AppTestKit.waitFor("the days' profits", () -> bars.getBarData() != null && bars.getBarData().getDataSetByIndex(0).getEntryCount() == 7);
        SimpleDateFormat label = new SimpleDateFormat("yyyy/MM/dd"); // the days as the axis names them
        label.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        for (DayIncomeBean day : days) { // the bar under the day's date holds the day's profit
            int at = 0;
            while (at < 7 && !label.format(bars.getBarData().getDataSetByIndex(0).getEntryForIndex(at).getData()).equals(day.getTime())) at++;
            assertTrue(day.getTime() + " on the axis", at < 7);
            assertEquals(day.getTime(), Float.parseFloat(day.getTotal()), bars.getBarData().getDataSetByIndex(0).getEntryForIndex(at).getYVals()[0], 0f); // Binance's part first
        }

        PieChart share = analysis.findViewById(R.id.chart_distribution);
        AppTestKit.waitFor("the pairs' shares", () -> share.getData() != null);
        List<String> expected = new ArrayList<>(), slices = new ArrayList<>();
        for (TradeSetBean set : sets) { // a pair that gained, its share of the net profit above 0.1 %
            BigDecimal profit = new BigDecimal(set.getTotalProfit());
            BigDecimal part = total.signum() == 0 ? BigDecimal.ZERO : profit.divide(total, 4, RoundingMode.DOWN);
            if (profit.signum() > 0 && part.compareTo(new BigDecimal("0.001")) > 0) {
                expected.add(set.getSymbol() + " " + part.movePointRight(2).stripTrailingZeros().toPlainString() + "% " + profit.floatValue());
            }
        }
        for (int i = 0; i < share.getData().getDataSet().getEntryCount(); i++) {
            PieEntry slice = share.getData().getDataSet().getEntryForIndex(i);
            String[] parts = slice.getLabel().replaceAll("[^A-Z0-9.% ]", "").split(" ");
            slices.add(parts[0] + " " + new BigDecimal(parts[1].replace("%", "")).stripTrailingZeros().toPlainString() + "% " + slice.getValue());
        }
        assertEquals(expected, slices);
        for (android.app.Activity screen : new android.app.Activity[] {bills, main}) { // closed, their windows gone: the next class's screens alone are laid out
            screen.getWindowManager().removeViewImmediate(screen.getWindow().getDecorView());
        }
    }

    /** A day's detail opened with no invite code handed on, while the profile holds one: its QR code is drawn all the same. */
    @Test
    public void dayDetailDrawsTheProfilesInviteCode() throws Exception {
        AppTestKit.signIn();
        UserInfo.Companion.getInstance().setInvite(MemberHttpManager.INSTANCE.getApiService().inviteCode().blockingFirst().getData().getInvite_code());
        BillDetailActivity detail = AppTestKit.open(new android.content.Intent(AppTestKit.app(), BillDetailActivity.class));
        AppTestKit.waitFor("the invite QR code", () -> ((ImageView) detail.findViewById(R.id.iv_qrcode)).getDrawable() != null);
    }
}

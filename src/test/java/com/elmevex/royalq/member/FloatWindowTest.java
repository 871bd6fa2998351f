/*
 * Checks the floating market window from settings to saved position. A new member collects BTCUSDT
 * through the API and switches the window on in its settings screen. The member then marks that
 * pair for the window in its alert settings. The test builds a FloatMarketWindowService itself and
 * replays into it the service starts those screens queued. The floating view is laid out until it
 * shows the pair, then dragged with synthetic touch events. The position saved in preferences
 * under sp_float_location is compared with the window's on-screen top minus the status bar height.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.member.MemberKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;


import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.CollSymbolsRequest;
import com.elmevex.royalq.module.FloatLocationBean;
import com.elmevex.royalq.module.SupportSymbolBean;
import com.google.gson.Gson;
import com.lzf.easyfloat.EasyFloat;

import io.dcloud.baselib.util.SPUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Job: the floating market window switched on in its settings, fed a pair from the price alerts, shown, moved, and its place saved. */
@RunWith(AppTestRunner.class)
public class FloatWindowTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /**
     * Builds a single-pointer MotionEvent at (x, y) with the current uptime as both down and event
     * time, and dispatches it. It recycles the event afterwards because obtain draws from a shared
     * pool.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void marketWindowIsShownMovedAndItsPlaceSaved() throws Exception {
        MemberKit.newMember("window");
        ShadowSettings.setCanDrawOverlays(true); // the user allows drawing over other apps
        // Remains 0 when the binance list holds no BTCUSDT. If several entries match, the last
        // one's id wins.
        long btc = 0;
        for (SupportSymbolBean s : HttpManager.INSTANCE.getApiService().getSupportSymbols("binance", null).blockingFirst().getData().getList()) {
            if (s.getSymbol().equals("BTCUSDT")) btc = s.getId();
        }
        // Collects just this one pair, so the price notice list later holds exactly one row, as
        // alertOfTheOnlyPair waits for.
        HttpManager.INSTANCE.getApiService().collSymbols(new CollSymbolsRequest(new ArrayList<>(Arrays.asList(btc)))).blockingFirst();

        SettingActivity setting = MemberKit.fromMine(R.id.rl_setting);
        tap(setting, R.id.ll_market_notice);
        MarketWindowSettingActivity settings = AppTestKit.next(setting);
        // The detail settings stay hidden until the display switch is selected.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_set).getVisibility());
        tap(settings, R.id.iv_window_display);
        assertTrue(settings.findViewById(R.id.iv_window_display).isSelected());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_set).getVisibility());
        tap(settings, R.id.iv_window_lock);
        // Two taps leave the lock off, so the drag below is allowed to move the window.
        tap(settings, R.id.iv_window_lock); // locked, then free to move again
        assertTrue(!settings.findViewById(R.id.iv_window_lock).isSelected());

        PriceNoticeSetActivity set = MemberKit.alertOfTheOnlyPair();
        tap(set, R.id.iv_window_display); // this pair in the window

        // the system runs the service with what the screens asked of it
        FloatMarketWindowService service = AppTestKit.started(Robolectric.buildService(FloatMarketWindowService.class).create()).get();
        Intent start;
        int id = 0;
        // Drains every queued service start in order. Only intents aimed at
        // FloatMarketWindowService reach onStartCommand, with start ids 1, 2, and so on; other
        // entries are consumed and dropped.
        while ((start = shadowOf(AppTestKit.app()).getNextStartedService()) != null) {
            if (start.getComponent() != null && start.getComponent().getClassName().equals(FloatMarketWindowService.class.getName())) service.onStartCommand(start, 0, ++id);
        }
        // The floating content registered under TAG_MARKET. Its parent is the window-level view
        // that takes the touches and holds the WindowManager layout params.
        View market = EasyFloat.getFloatView(FloatMarketWindowService.TAG_MARKET);
        assertNotNull(market);
        View window = (View) market.getParent();
        AppTestKit.waitFor("the pair's price", () -> {
            // Each poll measures within a 1080 by 1920 screen and lays out at the measured size,
            // so rows bound after prices arrive become visible. Either label form of the pair
            // satisfies the wait.
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            return AppTestKit.visibleTexts(market).contains("BTC/USDT") || AppTestKit.visibleTexts(market).contains("BTCUSDT");
        });

        // Down at (100, 100), moves through (140, 300) to (180, 500), then up there: a drag of 400
        // pixels down and 80 across.
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_MOVE, 140, 300);
        touch(window, MotionEvent.ACTION_MOVE, 180, 500);
        touch(window, MotionEvent.ACTION_UP, 180, 500);
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // A positive y in the window's layout params means it ended below where it started at the
        // top.
        assertTrue("moved to " + params.y, params.y > 0);
        // The place is stored as JSON in shared preferences and parsed back here. A missing key
        // yields null, which the next assertion rejects.
        FloatLocationBean saved = new Gson().fromJson(SPUtils.Companion.getInstance(null).getString("sp_float_location", null), FloatLocationBean.class);
        assertNotNull(saved);
        assertEquals(at[1] - service.getStatusBarHeight(), saved.getOffsetY());
    }
}

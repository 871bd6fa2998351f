package com.elmevex.royalq;

import static com.elmevex.royalq.AppTestKit.app;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.pass;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elmevex.royalq.login.activity.LoginActivity;

import io.dcloud.baselib.rx.RxBus;
import io.dcloud.baselib.rx.RxBusBean;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the launcher's splash routes to the login screen on a fresh install and to the main screen once signed in; an ended session leads back to the login. */
@RunWith(AppTestRunner.class)
public class LaunchRoutingTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    private static String routeFromLauncher() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = open(launcher);
        pass(4000); // the splash's frames and its routing delay
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), routeFromLauncher());
    }

    @Test
    public void signedInGoesToMain() throws Exception {
        AppTestKit.signIn();
        assertEquals(MainActivity.class.getName(), routeFromLauncher());
    }

    @Test
    public void expiredSessionLeadsToLoginAfterAnExchangeRefresh() throws Exception {
        AppTestKit.signIn();
        MainActivity main = open(MainActivity.class);
        AppTestKit.pause();
        main.findViewById(R.id.ll_transaction).performClick();
        AppTestKit.idle();
        RxBus.Companion.getInstance().post(new RxBusBean(111, null)); // the trade tab's Binance list refreshed, as a strategy's start asks
        RxBus.Companion.getInstance().post(new RxBusBean(100, null)); // the session expired: the main screen still hears it
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }
}

package com.elmevex.royalq;

import static com.elmevex.royalq.AppTestKit.app;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.pass;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elmevex.royalq.login.activity.LoginActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the launcher's splash routes to the login screen on a fresh install and to the main screen once signed in. */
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
}

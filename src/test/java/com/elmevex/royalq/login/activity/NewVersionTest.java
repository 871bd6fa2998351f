/*
 * Publishes a new release on the server, then follows the settings screen's new-version mark to
 * NewVersionActivity, starts UpdateService by hand and opens the downloaded package as the
 * installer would. The HTTP cache of MemberHttpManager's client is emptied first because that
 * client lives across tests in the JVM and could still hold an older version answer. The After
 * method publishes version 1.0 again, so later tests see no update.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.AppTestKit.app;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.util.UpdateService;
import com.elmevex.royalq.member.SettingActivity;
import com.elmevex.royalq.login.api.MemberHttpManager;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elmevex.royalq.AppTestRunner;

/** Job: a new version published; the settings screen offers it, UpdateService downloads it and hands it to the installer. */
@RunWith(AppTestRunner.class)
public class NewVersionTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    /** Tests only: a release published outside the app (standin.server.TestWorld). */
    private static void release(String version, int size) throws Exception {
        // For release("1.2", 300000) this publishes a non-forced 1.2 of 300000 bytes; the test
        // later expects "(v1.2)", a shown cancel button and 300000 bytes read back.
        String json = "{\"version\":\"" + version + "\",\"min\":\"1.0\",\"force\":false,\"notes\":\"Faster charts\",\"size\":" + size + "}";
        AppTestKit.world("release", json);
    }

    @After
    public void backToTheFirstVersion() throws Exception {
        // Publishing 1.0 again after each test keeps the new release from reaching later tests.
        release("1.0", 1);
    }

    @Test
    public void downloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
        AppTestKit.signIn();
        // a fresh install has no answers cached: the app's client outlives the tests in this JVM
        java.lang.reflect.Field retrofit = MemberHttpManager.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        ((okhttp3.OkHttpClient) ((retrofit2.Retrofit) retrofit.get(MemberHttpManager.INSTANCE)).callFactory()).cache().evictAll();
        release("1.2", 300000);
        SettingActivity settings = open(SettingActivity.class);
        // The new-version mark appears only once the version check has answered, so the test waits
        // for it.
        waitFor("the new version marked", () -> LoginKit.shown(settings.findViewById(R.id.view_new)));
        settings.findViewById(R.id.ll_app_update).performClick();
        NewVersionActivity update = next(settings);
        assertEquals("(v1.2)", ((TextView) update.findViewById(R.id.tv_app_version)).getText().toString());
        assertEquals("Faster charts", ((TextView) update.findViewById(R.id.tv_content)).getText().toString());
        assertTrue(LoginKit.shown(update.findViewById(R.id.tv_cancel))); // not forced

        update.findViewById(R.id.tv_confirm).performClick();
        AppTestKit.idle();
        // Robolectric records started services without running them, so the test takes the intent
        // and builds UpdateService itself.
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        // The install button shows only after the download finishes.
        waitFor("the package downloaded", () -> LoginKit.shown(update.findViewById(R.id.tv_install)));

        update.findViewById(R.id.tv_install).performClick();
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer is asked to view the file with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the whole package through the app's file provider (left open: Robolectric
        // cannot close a provider's descriptor on Java 17)
        InputStream apk = app().getContentResolver().openInputStream(install.getData());
        // 300000 is the size passed to release, so the whole package came through.
        assertEquals(300000, apk.readAllBytes().length);
    }
}

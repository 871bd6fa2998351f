/*
 * Starts from the launcher intent, lets the splash screen route to LoginActivity, and signs in
 * there twice. The first attempt uses a wrong password: a slide off the captcha gap is refused and
 * the dialog stays open, then a slide onto the gap sends the login, which the server refuses with
 * a toast and no new screen. The second attempt uses the right password and must end on
 * WelcomeActivity, with UserInfo holding the account.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.AppTestKit.app;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.pass;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.dialog.CaptchaDialog;

import io.dcloud.component.common.utils.UserInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: login by account and password with the slider captcha, from the launcher's routing. */
@RunWith(AppTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    @Test
    public void signsInThroughTheCaptchaToTheWelcomePages() throws Exception {
        // Opening the launcher's own intent lets the app's routing pick the screen that follows
        // the splash.
        Activity splash = open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // Gives the splash screen 4000 ms to move on before next() takes the screen it started.
        pass(4000);
        LoginActivity login = next(splash);
        EditText account = login.findViewById(R.id.edt_account), password = login.findViewById(R.id.edt_password);
        account.setText(AppTestKit.ACCOUNT);
        assertFalse(login.findViewById(R.id.tv_confirm).isEnabled()); // the password is empty

        password.setText("not-" + AppTestKit.password());
        login.findViewById(R.id.tv_confirm).performClick();
        CaptchaDialog captcha = AppTestKit.captcha();
        AppTestKit.slide(captcha, 40); // off the gap: the captcha is refused and stays open
        // A refused slide shows as the seek bar dropping back to 0 while the dialog is still
        // showing.
        waitFor("the captcha refused", () -> ((android.widget.SeekBar) captcha.findViewById(R.id.sb_captcha)).getProgress() == 0 && captcha.isShowing());
        // A refused captcha raises no toast, so the next toast can only come from the login
        // answer.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        AppTestKit.slide(captcha, 0);
        waitFor("the wrong password's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Incorrect account or password", ShadowToast.getTextOfLatestToast());
        // A short pause lets the dialog close before it is checked.
        pass(200);
        assertFalse(captcha.isShowing());
        // A refused login starts no activity.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());

        password.setText(AppTestKit.password());
        login.findViewById(R.id.tv_confirm).performClick();
        AppTestKit.slide(AppTestKit.captcha(), 0);
        waitFor("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity welcome = next(login);
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(AppTestKit.ACCOUNT, UserInfo.Companion.getInstance().getAccount());
    }
}

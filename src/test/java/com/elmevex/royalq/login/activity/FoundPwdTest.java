/*
 * Drives the forgotten-password screen, reached through the login screen's link, with three
 * addresses in turn: an unknown one, a malformed one and the registered test account. Each outcome
 * is read from the latest toast and from whether the confirm button is still enabled. The last one
 * is also checked against the server's log of sent mail.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Job: the forgotten password, from the login screen: the stand-in mails a reset to a registered address only. */
@RunWith(AppTestRunner.class)
public class FoundPwdTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /**
     * Each test starts from a fresh install, so no session or stored input carries over from an
     * earlier test.
     */
    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    @Test
    public void mailsTheResetToARegisteredAddressOnly() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.tv_forget_pwd).performClick();
        FoundPwdActivity found = next(login);
        EditText email = found.findViewById(R.id.edt_email);
        TextView confirm = found.findViewById(R.id.tv_confirm);

        email.setText("nobody@mail.example");
        confirm.performClick();
        // The server answers the unknown address asynchronously, so the test waits until any toast
        // exists before comparing its text.
        waitFor("the unknown address refused", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(found.getString(R.string.email_unregistered), ShadowToast.getTextOfLatestToast());
        // After a refusal the button stays enabled, so the user can submit again.
        assertTrue(confirm.isEnabled());

        email.setText("Not an address");
        confirm.performClick();
        // This message is compared right after the click, with no wait for a server answer.
        assertEquals(found.getString(R.string.input_ok_email), ShadowToast.getTextOfLatestToast());

        email.setText(AppTestKit.ACCOUNT);
        confirm.performClick();
        // Success is detected by the button turning disabled, not by a toast, because toasts from
        // the earlier steps already exist.
        waitFor("the reset mailed", () -> !confirm.isEnabled());
        assertEquals(found.getString(R.string.send_reset_email_success), ShadowToast.getTextOfLatestToast());
        // A non-empty result from StandInServer.said shows the server logged a reset mail to this
        // account.
        assertTrue(StandInServer.said("stand-in mail to " + AppTestKit.ACCOUNT + ": password reset token").length() > 0);
        // The screen stays open after the reset is sent.
        assertFalse(found.isFinishing());
    }
}

/*
 * Moves a freshly registered user to a new address from SafetyActivity. EmailAuthActivity first
 * proves the old address with its mailed code; ResetEmailActivity then mails a code to the new
 * address, which is submitted wrong and then right. Each submit goes through confirmChange, which
 * taps confirm and accepts the dialog that follows. Success means both screens finishing and the
 * server's user info holding the new address.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.login.activity.LoginKit.type;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.member.SafetyActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job: the e-mail binding changed from the safety screen, with the codes mailed to the old and the new address. */
@RunWith(AppTestRunner.class)
public class ResetEmailTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    /**
     * The tap goes through LoginKit.tap so the screen's 500 ms guard does not drop it; the latest
     * dialog after it must be the confirmation that tap opened.
     */
    private static void confirmChange(ResetEmailActivity reset) throws InterruptedException {
        LoginKit.tap(reset.findViewById(R.id.tv_confirm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void movesTheAccountToTheNewAddressAfterAWrongNewCode() throws Exception {
        String old = "kim.old@mail.example", now = "kim.new@mail.example";
        // newUser also signs the user in, so the safety screen opens with a session.
        LoginKit.newUser(old, "first1");
        SafetyActivity safety = open(SafetyActivity.class);
        LoginKit.tap(safety.findViewById(R.id.tv_reset_email));
        EmailAuthActivity auth = next(safety);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick(); // the withdrawal limit read
        Thread.sleep(510); // the tap after a pause (LoginKit.tap)
        // mailedCode is given the send button's click and yields the code mailed to the old
        // address.
        type(auth, R.id.edt_email_code, AppTestKit.mailedCode(old, auth.findViewById(R.id.tv_send_email_code)::performClick));
        auth.findViewById(R.id.tv_confirm).performClick();

        ResetEmailActivity reset = next(auth);
        type(reset, R.id.edt_new_email, now);
        LoginKit.tap(reset.findViewById(R.id.tv_send_new_code));
        // The send button turns disabled once the code is sent, so the mail is logged before
        // LoginKit.code reads it.
        waitFor("the code to the new address", () -> !reset.findViewById(R.id.tv_send_new_code).isEnabled());
        String code = LoginKit.code(now);
        // A code that cannot match: 111111 when the mailed code is 000000, otherwise 000000.
        type(reset, R.id.edt_new_code, code.equals("000000") ? "111111" : "000000");
        confirmChange(reset);
        waitFor("the wrong code marked", () -> LoginKit.shown(reset.findViewById(R.id.tv_new_code_error)));

        type(reset, R.id.edt_new_code, code);
        confirmChange(reset);
        waitFor("the address changed", reset::isFinishing);
        // A successful change closes the earlier authentication screen too.
        assertTrue(auth.isFinishing());
        assertEquals(now, MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getEmail());
    }
}

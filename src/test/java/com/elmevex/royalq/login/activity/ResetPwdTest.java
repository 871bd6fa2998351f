/*
 * Runs two jobs from SafetyActivity for a freshly registered user, each passing through
 * VerifyActivity, where verifyByMail types the mailed code. The login-password change first fails
 * on a wrong old password, which is reported back to ResetPwdActivity through the verify screen's
 * result, then succeeds and starts LoginActivity; a direct login with the new password confirms it
 * on the server. The fund password is first refused at five digits, then for a wrong mailed code,
 * then set, which the server's user info must report.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.login.activity.LoginKit.type;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.dialog.ReminderDialog;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.member.SafetyActivity;
import com.elmevex.royalq.member.VerifyActivity;
import com.elmevex.royalq.module.CaptchaBean;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: the login password changed, and the fund password set, from the safety screen through the mailed code. */
@RunWith(AppTestRunner.class)
public class ResetPwdTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    /** Sends the mailed code on the verify screen and types it. */
    private static void verifyByMail(VerifyActivity verify, String email) throws Exception {
        // mailedCode is given the send button's click and returns the code mailed to email, which
        // is typed into the code field.
        type(verify, R.id.edt_email_code, AppTestKit.mailedCode(email, verify.findViewById(R.id.tv_send_email_code)::performClick));
    }

    @Test
    public void changesTheLoginPasswordAfterAWrongOldOne() throws Exception {
        String email = "pat.reset@mail.example";
        LoginKit.newUser(email, "first1");
        SafetyActivity safety = open(SafetyActivity.class);
        LoginKit.tap(safety.findViewById(R.id.tv_reset_password));
        ResetPwdActivity reset = next(safety);
        // The dialog shown on entry is dismissed before the form is filled.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick(); // the withdrawal limit read

        type(reset, R.id.edt_old_password, "wrong1");
        type(reset, R.id.edt_new_password, "second2");
        type(reset, R.id.edt_confirm_pwd, "second2");
        reset.findViewById(R.id.tv_confirm).performClick();
        // The request intent is kept so the verify screen's result can be delivered to the reset
        // screen by hand.
        Intent asked = shadowOf(reset).peekNextStartedActivityForResult().intent;
        VerifyActivity verify = next(reset);
        verifyByMail(verify, email);
        LoginKit.tap(verify.findViewById(R.id.tv_confirm));
        // With a wrong old password the verify screen still finishes; the refusal travels in its
        // result.
        waitFor("the old password refused", verify::isFinishing);
        shadowOf(reset).receiveResult(asked, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        // The error appears only after the result is delivered, so the order of these steps
        // matters.
        assertTrue(LoginKit.shown(reset.findViewById(R.id.tv_old_password_error)));

        type(reset, R.id.edt_old_password, "first1");
        reset.findViewById(R.id.tv_confirm).performClick();
        // A second VerifyActivity is started for the retry, and next() returns that newest screen.
        VerifyActivity again = next(reset);
        verifyByMail(again, email);
        LoginKit.tap(again.findViewById(R.id.tv_confirm));
        // A changed login password ends the session, so the app moves on to the login screen.
        waitFor("the login screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // the stand-in now takes the new password
        CaptchaBean captcha = MemberHttpManager.INSTANCE.getApiService().captcha().blockingFirst();
        JsonObject body = new JsonObject();
        body.addProperty("login_id", email);
        body.addProperty("password", "second2");
        body.addProperty("captcha_key", captcha.getKey());
        body.addProperty("captcha_x", AppTestKit.captchaGap(captcha.getKey()));
        assertEquals(email, MemberHttpManager.INSTANCE.getApiService().login(body).blockingFirst().getData().getEmail());
    }

    @Test
    public void setsTheFundPasswordAfterAWrongCode() throws Exception {
        String email = "pat.fund@mail.example";
        LoginKit.newUser(email, "first1");
        SafetyActivity safety = open(SafetyActivity.class);
        LoginKit.tap(safety.findViewById(R.id.ll_trade_pwd));
        FundPwdActivity fund = next(safety);
        // The dialog shown on entry is dismissed before the form is filled.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();

        type(fund, R.id.edt_trade_pwd, "12345");
        type(fund, R.id.edt_confirm_pwd, "12345");
        fund.findViewById(R.id.tv_confirm).performClick();
        // A five-digit password is refused before any verify screen starts.
        assertEquals(null, shadowOf(fund).peekNextStartedActivity()); // six digits are needed

        type(fund, R.id.edt_trade_pwd, "135790");
        type(fund, R.id.edt_confirm_pwd, "135790");
        fund.findViewById(R.id.tv_confirm).performClick();
        VerifyActivity verify = next(fund);
        verifyByMail(verify, email);
        // The mailed code typed by verifyByMail is read back so it can be restored after the wrong
        // attempt.
        String code = ((EditText) verify.findViewById(R.id.edt_email_code)).getText().toString();
        // A code that cannot match: 111111 when the mailed code is 000000, otherwise 000000.
        type(verify, R.id.edt_email_code, code.equals("000000") ? "111111" : "000000");
        LoginKit.tap(verify.findViewById(R.id.tv_confirm));
        waitFor("the wrong code marked", () -> LoginKit.shown(verify.findViewById(R.id.tv_email_code_error)));

        type(verify, R.id.edt_email_code, code);
        LoginKit.tap(verify.findViewById(R.id.tv_confirm));
        waitFor("the fund password set", verify::isFinishing);
        // Setting the fund password closes both the verify screen and the fund password screen.
        assertTrue(fund.isFinishing());
        // The server's user info now reports a fund password as set.
        assertTrue(MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getFund_pwd_set());
    }
}

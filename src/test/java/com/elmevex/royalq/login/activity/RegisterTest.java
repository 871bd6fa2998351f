/*
 * Registers a new address through RegisterActivity. A region is picked on LocationActivity and its
 * result fed back by hand, the invite code is entered, a code is mailed, and the form is submitted
 * twice through the slider captcha: first with a code that differs from the mailed one, then with
 * the mailed one. Success is judged by QuestionSafeActivity starting and by the server's emailExit
 * answer reporting the address as registered.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.login.activity.LoginKit.type;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.pass;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.member.LocationActivity;
import com.elmevex.royalq.member.QuestionSafeActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

/** Job: register from the login screen with region, invite code, the mailed code and the protocol box. */
@RunWith(AppTestRunner.class)
public class RegisterTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    @Test
    public void registersWithTheMailedCodeAfterAWrongOne() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = next(login);

        // the region, picked on its own screen and handed back
        LoginKit.tap(register.findViewById(R.id.ll_location));
        // The request intent is kept so the picker's result can be handed to RegisterActivity with
        // receiveResult, since Robolectric does not route results between activities on its own.
        Intent asked = shadowOf(register).peekNextStartedActivityForResult().intent;
        LocationActivity location = next(register);
        RecyclerView list = location.findViewById(R.id.recycler_view);
        // Waits for both the adapter's data and laid-out rows, because getChildAt needs a row view
        // to tap.
        waitFor("the regions", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // The third row is the one whose code the region check below expects to read "ID".
        LoginKit.tap(list.getChildAt(2));
        LoginKit.tap(location.findViewById(R.id.tv_right));
        ShadowActivity shadow = shadowOf(location);
        // The right-hand button ends the picker, leaving its result code and intent on the shadow.
        assertTrue(location.isFinishing());
        shadowOf(register).receiveResult(asked, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("ID", ((TextView) register.findViewById(R.id.tv_location)).getText().toString());

        type(register, R.id.edt_invite_code, "RQ0001");
        register.findViewById(R.id.tv_next).performClick();

        String email = "ann.lee@mail.example";
        type(register, R.id.edt_email, email);
        register.findViewById(R.id.tv_send_email_code).performClick();
        // The code is the text after the last "code " in the logged mail; a line ending "code
        // 123456" gives "123456".
        String code = StandInServer.said("stand-in mail to " + email).replaceFirst(".*code ", "");
        // Picks a six-digit code that cannot match: 111111 when the mailed code is 000000,
        // otherwise 000000.
        type(register, R.id.edt_email_code, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.edt_password, "secret12");
        type(register, R.id.edt_confirm_pwd, "secret12");
        assertFalse(register.findViewById(R.id.tv_confirm).isEnabled()); // the protocol box is not ticked
        ((android.widget.CheckBox) register.findViewById(R.id.cb_protocol)).setChecked(true);
        register.findViewById(R.id.tv_confirm).performClick();
        // In these tests a slide of 0 lands on the gap and is accepted, while an offset of 40 is
        // refused.
        AppTestKit.slide(AppTestKit.captcha(), 0);
        // A wrong mailed code is reported in the form's error text, and no new screen starts.
        waitFor("the wrong code marked", () -> LoginKit.shown(register.findViewById(R.id.tv_email_code_error)));
        assertEquals("Verification code error", ((TextView) register.findViewById(R.id.tv_email_code_error)).getText().toString());

        type(register, R.id.edt_email_code, code);
        register.findViewById(R.id.tv_confirm).performClick();
        AppTestKit.slide(AppTestKit.captcha(), 0);
        waitFor("the security questions", () -> shadowOf(register).peekNextStartedActivity() != null);
        // Registration leads straight to the security-question screen.
        assertEquals(QuestionSafeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // the stand-in now holds the address as registered
        assertEquals("true", MemberHttpManager.INSTANCE.getApiService().emailExit(email).blockingFirst().getData().get("status").getAsString());
    }
}

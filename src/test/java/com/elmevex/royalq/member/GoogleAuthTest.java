/*
 * Takes Google authenticator through binding, login and cancelling on the account every test
 * shares. It reads the secret shown in the security center and binds it with an emailed code,
 * after one wrong authenticator code. It then signs in again, where the login asks for a code,
 * again wrong first and right second. Finally it cancels through the security questions: first
 * with a wrong answer, then with all answers right. Expected codes come from totp(secret). The
 * secret field links the test to the @After hook, which unbinds through the API if the account was
 * left bound.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.ACCOUNT;
import static com.elmevex.royalq.AppTestKit.app;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.pass;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.me;
import static com.elmevex.royalq.member.AccountKit.tap;
import static com.elmevex.royalq.member.AccountKit.text;
import static com.elmevex.royalq.member.AccountKit.totp;
import static com.elmevex.royalq.member.AccountKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.activity.LoginActivity;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.module.UnbindGoogleRequest;


import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;


/**
 * Jobs: Google authenticator bound from the security center, asked for at the next login, and
 * cancelled again after the security questions.
 */
@RunWith(AppTestRunner.class)
public class GoogleAuthTest {
    /** The stand-in account's answers to its security questions, by question. */
    private static final Map<String, String> ANSWERS = new HashMap<>();

    static {
        // Keyed by the exact question text the screen shows. answer looks each label up here, so a
        // label missing from the map gets null.
        ANSWERS.put("What was the name of your first school?", "Riverside");
        ANSWERS.put("What is your favourite food?", "Rice");
        ANSWERS.put("In which city were you born?", "Surabaya");
    }

    /**
     * Set once the shown secret is read. It stays null if the test fails earlier, and then unbind
     * does nothing.
     */
    private String secret;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The stand-in's account is shared by every test: it leaves without Google authenticator. */
    @After
    public void unbind() throws Exception {
        // Returns early when no secret was read, or when the server reports the account unbound,
        // as after a successful cancel.
        if (secret == null || !bound()) return;
        Map<String, String> answers = new HashMap<>();
        // The same three answers as ANSWERS, but the API takes them under keys q1 to q3 instead of
        // the question text.
        answers.put("q1", "Riverside");
        answers.put("q2", "Rice");
        answers.put("q3", "Surabaya");
        MemberHttpManager.INSTANCE.getApiService().cancelGoogleSecret(new UnbindGoogleRequest(totp(secret), answers)).blockingFirst();
    }

    private static boolean bound() {
        // Asks the server each time, so the result reflects the latest bind or cancel rather than
        // app state.
        return MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getGoogle_bind();
    }

    @Test
    public void bindAskAtLoginAndCancel() throws Exception {
        SafetyActivity safety = tap(me(), R.id.rl_security_center);
        GoogleAuthShowActivity show = tap(safety, R.id.ll_google_code);
        // The label shows a prefix ending in a full-width colon, followed by the secret. Waiting
        // for the colon means the secret has loaded.
        waitFor("the secret", () -> text(show, R.id.tv_google_secret).contains("："));
        // The greedy .* removes everything up to the last full-width colon, leaving only the
        // secret.
        secret = text(show, R.id.tv_google_secret).replaceFirst(".*：", "");

        GoogleBindActivity bind = tap(show, R.id.tv_confirm);
        // mailedCode runs the send-code click and returns the code mailed to ACCOUNT.
        type(bind, R.id.edt_email_code, AppTestKit.mailedCode(ACCOUNT, () -> click(bind, R.id.tv_send_email_code)));
        // Chooses a code that differs from the current one: 000000, or 111111 if the current TOTP
        // happens to be 000000.
        type(bind, R.id.edt_google_code, totp(secret).equals("000000") ? "111111" : "000000");
        click(bind, R.id.tv_confirm);
        waitFor("the wrong code refused", () -> bind.findViewById(R.id.tv_google_code_error).getVisibility() == View.VISIBLE);
        // The refused code must leave the account unbound on the server.
        assertFalse(bound());
        type(bind, R.id.edt_google_code, totp(secret));
        click(bind, R.id.tv_confirm);
        // The bind screen finishes only after the server accepts the code.
        waitFor("the bind", bind::isFinishing);
        assertTrue(bound());

        // the next login asks for the authenticator's code
        LoginActivity login = open(LoginActivity.class);
        signIn(login);
        // Because the account is now bound, the login leads to LoginAuthActivity rather than the
        // main screen.
        LoginAuthActivity auth = next(login);
        type(auth, R.id.edt_google_code, "000000".equals(totp(secret)) ? "111111" : "000000");
        click(auth, R.id.tv_confirm);
        waitFor("the wrong code refused", () -> auth.findViewById(R.id.tv_google_code_error).getVisibility() == View.VISIBLE);
        type(auth, R.id.edt_google_code, totp(secret));
        click(auth, R.id.tv_confirm);
        waitFor("the signed-in app", () -> shadowOf(auth).peekNextStartedActivity() != null);
        Activity signedIn = next(auth);
        // A first login can show welcome pages before MainActivity. Closing them with iv_close
        // starts the main screen.
        if (!(signedIn instanceof MainActivity)) {
            signedIn.findViewById(R.id.iv_close).performClick(); // the welcome pages of a first login
            signedIn = next(signedIn);
        }

        // cancelling asks the security questions, then the code
        click(signedIn, R.id.ll_mine);
        SafetyActivity again = tap(signedIn, R.id.rl_security_center);
        // With the authenticator set, the Google entry now starts the questions screen instead of
        // the secret screen.
        assertEquals(again.getString(R.string.already_set), text(again, R.id.tv_google_code));
        QuestionAuthActivity questions = tap(again, R.id.ll_google_code);
        // The questions are loaded once confirm is enabled or the third question's text is filled.
        waitFor("the questions", () -> questions.findViewById(R.id.tv_confirm).isEnabled() || !text(questions, R.id.tv_question_3).isEmpty());
        // Fills all correct answers, then overwrites the first with a wrong one. The server
        // rejects it only at the cancel step.
        answer(questions, "wrong");
        GoogleCancelActivity cancel = tap(questions, R.id.tv_confirm);
        confirmCancel(cancel);
        waitFor("the answers refused", cancel::isFinishing);
        // The cancel screen hands the server's error key back as "data" in its result intent, and
        // the bind survives.
        assertEquals("api.answer.verify.error", shadowOf(cancel).getResultIntent().getStringExtra("data"));
        assertTrue(bound());

        // The questions screen is still open, so it is refilled with all correct answers and a new
        // cancel screen is started from it.
        answer(questions, null);
        GoogleCancelActivity cancelAgain = tap(questions, R.id.tv_confirm);
        confirmCancel(cancelAgain);
        waitFor("the cancel", cancelAgain::isFinishing);
        assertFalse(bound());
    }

    /** Fills the answers shown for each question; a first answer of wrong when given. */
    private static void answer(QuestionAuthActivity questions, String wrongFirst) {
        int[] labels = {R.id.tv_question_1, R.id.tv_question_2, R.id.tv_question_3};
        int[] fields = {R.id.edt_answer_1, R.id.edt_answer_2, R.id.edt_answer_3};
        // The label and field arrays are parallel. For i from 0 to 2, each shown question's answer
        // goes into the matching field.
        for (int i = 0; i < 3; i++) type(questions, fields[i], ANSWERS.get(text(questions, labels[i])));
        // Runs after the loop, so it replaces the correct first answer already typed.
        if (wrongFirst != null) type(questions, fields[0], wrongFirst);
    }

    private void confirmCancel(GoogleCancelActivity cancel) throws Exception {
        // Types the current code, confirms, then presses the positive button of the latest
        // AlertDialog, the confirmation opened by that click.
        type(cancel, R.id.edt_google_code, totp(secret));
        click(cancel, R.id.tv_confirm);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The login screen's steps as a user takes them (README): account, password, the captcha's slider. */
    private static void signIn(LoginActivity login) throws Exception {
        ((EditText) login.findViewById(R.id.edt_account)).setText(ACCOUNT);
        ((EditText) login.findViewById(R.id.edt_password)).setText(AppTestKit.password());
        click(login, R.id.tv_confirm);
        // The captcha appears only after the confirm click, so it is slid afterwards. The wait
        // then ends when the login screen starts its next screen.
        AppTestKit.slide(AppTestKit.captcha(), 0);
        waitFor("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
    }
}

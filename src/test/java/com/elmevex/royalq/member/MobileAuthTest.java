/*
 * Robolectric tests that drive the SMS-verification screens reached from the security center,
 * against a server started once for the class. The first test shows that a member without a valid
 * membership is sent to the deposit screen instead of binding. The second walks a paid member
 * through picking an area code, a wrong SMS code that is refused, and then the right one, each
 * attempt confirmed with a mailed code. The third binds a number straight through the member API
 * and then cancels it with an SMS code and the security questions. Each started screen's result is
 * passed back by hand with receiveResult, and the outcome is read back from the server's userInfo.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.waitFor;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.dialog;
import static com.elmevex.royalq.member.AccountKit.me;
import static com.elmevex.royalq.member.AccountKit.tap;
import static com.elmevex.royalq.member.AccountKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.coin.DepositActivity;
import com.elmevex.royalq.dialog.NewAlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Jobs: SMS verification from the security center, bound behind the membership gate, and cancelled. */
@RunWith(AppTestRunner.class)
public class MobileAuthTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void bindingAsksAnUnpaidMemberToDeposit() throws Exception {
        // The test depends on the account that me() opens having no valid membership, so the
        // toggle raises a prompt instead of opening the bind screen.
        SafetyActivity safety = tap(me(), R.id.rl_security_center);
        MobileAuthShowActivity sms = tap(safety, R.id.ll_sms_verification);
        click(sms, R.id.iv_sms_verification);
        // The prompt appears asynchronously, so the current dialog is polled until it is a
        // NewAlertDialog that is showing.
        waitFor("the membership prompt", () -> dialog() instanceof NewAlertDialog && dialog().isShowing());
        Dialog prompt = dialog();
        assertEquals(sms.getString(R.string.insufficient_balance_deposit), text(prompt.findViewById(android.R.id.content), R.id.tv_message));
        click(prompt.findViewById(R.id.tv_confirm));
        // The deposit screen is not opened; the test only checks the class name of the intent that
        // confirming the prompt started.
        assertEquals(DepositActivity.class.getName(), org.robolectric.Shadows.shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
    }

    /** A paid member binds a mobile number: area code picked, SMS code (refused once when wrong), then the mailed code. */
    @Test
    public void paidMemberBindsAMobileNumber() throws Exception {
        // A fresh account registered with country 62 is what makes the bind screen prefill "+62".
        AccountKit.fresh();
        String email = "mia.mobile@example.com";
        AccountKit.register(email, 62);
        AppTestKit.payMembership(email, 1);
        com.elmevex.royalq.MainActivity main = AppTestKit.open(com.elmevex.royalq.MainActivity.class);
        click(main, R.id.ll_mine);
        // The membership paid on the server reaches the app only when the Me tab reloads the user,
        // so the test waits until the cached user bean reports it valid.
        waitFor("the membership", () -> io.dcloud.component.common.utils.UserInfo.Companion.getInstance().getUserBean().isMembershipValid());
        SafetyActivity safety = tap(main, R.id.rl_security_center);
        MobileAuthShowActivity sms = tap(safety, R.id.ll_sms_verification);
        MobileBindActivity bind = tap(sms, R.id.iv_sms_verification);
        waitFor("the user's area code", () -> "+62".equals(text(bind, R.id.tv_area_code)));

        AreaCodeActivity areas = tap(bind, R.id.tv_area_code);
        androidx.recyclerview.widget.RecyclerView list = areas.findViewById(R.id.recycler_view);
        // More than one row means the full list has loaded, so the filter below has something to
        // narrow.
        waitFor("the area codes", () -> list.getAdapter().getItemCount() > 1);
        AccountKit.type(areas, R.id.edt_search, "japan");
        // idle lets the search filter run before the row count is read; "japan" must leave exactly
        // one row.
        AppTestKit.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        click(list.findViewHolderForAdapterPosition(0).itemView);
        // The picker's result code and intent are handed to the bind screen, which turns the area
        // code from "+62" into "+81".
        org.robolectric.Shadows.shadowOf(bind).receiveResult(new android.content.Intent(bind, AreaCodeActivity.class),
                org.robolectric.Shadows.shadowOf(areas).getResultCode(), org.robolectric.Shadows.shadowOf(areas).getResultIntent());
        assertEquals("+81", text(bind, R.id.tv_area_code));

        AccountKit.type(bind, R.id.edt_phone, "5551234");
        click(bind, R.id.tv_send_sms_code);
        // The server logs the SMS under the area code without "+", an underscore and the phone
        // number, giving "81_5551234"; the greedy ".*code " strips everything up to the last "code
        // ", leaving only the digits.
        String code = standin.server.StandInServer.said("stand-in SMS to 81_5551234").replaceFirst(".*code ", "");
        // Any six digits other than the real code count as wrong: "000000", or "111111" when the
        // real code happens to be "000000".
        AccountKit.type(bind, R.id.edt_sms_code, code.equals("000000") ? "111111" : "000000");
        VerifyActivity verify = tap(bind, R.id.tv_confirm);
        String mailed = AppTestKit.mailedCode(email, () -> click(verify, R.id.tv_send_email_code));
        AccountKit.type(verify, R.id.edt_email_code, mailed);
        click(verify, R.id.tv_confirm);
        // The verify screen finishes even when the server refuses the SMS code, so finishing alone
        // does not mean success; the error view on the bind screen is what shows the refusal.
        waitFor("the wrong SMS code refused", verify::isFinishing);
        org.robolectric.Shadows.shadowOf(bind).receiveResult(new android.content.Intent(bind, VerifyActivity.class),
                org.robolectric.Shadows.shadowOf(verify).getResultCode(), org.robolectric.Shadows.shadowOf(verify).getResultIntent());
        assertEquals(android.view.View.VISIBLE, bind.findViewById(R.id.tv_email_code_error).getVisibility());

        AccountKit.type(bind, R.id.edt_sms_code, code);
        // A new VerifyActivity is needed because the first one has finished, and it needs a
        // freshly mailed code.
        VerifyActivity again = tap(bind, R.id.tv_confirm);
        AccountKit.type(again, R.id.edt_email_code, AppTestKit.mailedCode(email, () -> click(again, R.id.tv_send_email_code)));
        click(again, R.id.tv_confirm);
        waitFor("the bind", again::isFinishing);
        // A successful bind closes the bind screen too, and the server then stores the number in
        // the same "81_5551234" form.
        assertTrue(bind.isFinishing());
        assertEquals("81_5551234", com.elmevex.royalq.login.api.MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getMobile());
    }

    /** The bound number cancelled: limits accepted, SMS code, then the security questions (refused once when wrong). */
    @Test
    public void boundNumberIsCancelledAfterTheQuestions() throws Exception {
        AccountKit.fresh();
        AppTestKit.signIn();
        // The number is bound through the API so that this test starts with the toggle already on
        // and does not depend on the bind test.
        bindByApi(AppTestKit.ACCOUNT, "62_8123456");
        SafetyActivity safety = tap(me(), R.id.rl_security_center);
        MobileAuthShowActivity sms = tap(safety, R.id.ll_sms_verification);
        assertTrue(sms.findViewById(R.id.iv_sms_verification).isSelected());
        MobileCancelActivity cancel = tap(sms, R.id.iv_sms_verification);
        // The first dialog states the cancellation limits; the confirm button stays disabled until
        // an SMS code is typed.
        click(dialog().findViewById(R.id.tv_confirm)); // the limits accepted
        assertEquals(false, cancel.findViewById(R.id.tv_confirm).isEnabled());
        AccountKit.type(cancel, R.id.edt_sms_code,
                AppTestKit.sentCode("stand-in SMS to 62_8123456: verification code ", () -> click(cancel, R.id.tv_send_sms_code)));
        QuestionAuthActivity questions = tap(cancel, R.id.tv_confirm);
        // The three questions load asynchronously; a non-empty third label means all of them have
        // arrived.
        waitFor("the questions", () -> !text(questions, R.id.tv_question_3).isEmpty());
        java.util.Map<String, String> answers = new java.util.HashMap<>(); // the stand-in account's, by question
        answers.put("What was the name of your first school?", "Riverside");
        answers.put("What is your favourite food?", "Rice");
        answers.put("In which city were you born?", "Surabaya");
        int[] labels = {R.id.tv_question_1, R.id.tv_question_2, R.id.tv_question_3};
        int[] fields = {R.id.edt_answer_1, R.id.edt_answer_2, R.id.edt_answer_3};
        // Answers are looked up by each label's text, so the order in which the server shows the
        // questions does not matter; only the first answer is wrong.
        for (int i = 0; i < 3; i++) AccountKit.type(questions, fields[i], i == 0 ? "wrong" : answers.get(text(questions, labels[i])));
        android.graphics.drawable.Drawable before = questions.findViewById(R.id.edt_answer_1).getBackground();
        click(questions, R.id.tv_confirm);
        // The refusal shows only as a new background on the first answer field, so the drawable
        // references are compared rather than the text.
        waitFor("the answers refused", () -> questions.findViewById(R.id.edt_answer_1).getBackground() != before);
        // The refused attempt must leave the number bound.
        assertEquals("62_8123456", stored());

        AccountKit.type(questions, R.id.edt_answer_1, answers.get(text(questions, R.id.tv_question_1)));
        click(questions, R.id.tv_confirm);
        waitFor("the cancel", questions::isFinishing);
        assertTrue(cancel.isFinishing());
        assertEquals(null, stored());
        // After a pause, a freshly opened show screen must read the unbound state from the server
        // and leave the toggle unselected.
        AppTestKit.pause();
        assertEquals(false, AppTestKit.<MobileAuthShowActivity>open(MobileAuthShowActivity.class).findViewById(R.id.iv_sms_verification).isSelected());
    }

    private static String stored() {
        // The mobile is read from the server, not from the screen, so it reflects what the last
        // request stored; it is null once the number is cancelled.
        return com.elmevex.royalq.login.api.MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getMobile();
    }

    /** A number bound for the signed-in account as the bind screen sends it (SMS and mailed codes). */
    private static void bindByApi(String email, String mobile) throws Exception {
        // The same steps the bind screen takes: an SMS code of type 2 to the number and a mail
        // code of type 1 to the email, both then read from the server's log and sent in a
        // MobileUpdateRequest whose last two fields are null.
        com.elmevex.royalq.login.api.MemberApiService api = com.elmevex.royalq.login.api.MemberHttpManager.INSTANCE.getApiService();
        com.google.gson.JsonObject text = new com.google.gson.JsonObject();
        text.addProperty("type", 2);
        text.addProperty("account", mobile);
        api.sendMobileCode(text).blockingFirst();
        com.google.gson.JsonObject mail = new com.google.gson.JsonObject();
        mail.addProperty("type", 1);
        mail.addProperty("account", email);
        api.sendVerifyCode(mail).blockingFirst();
        com.elmevex.royalq.module.MobileUpdateRequest request = new com.elmevex.royalq.module.MobileUpdateRequest(mobile,
                standin.server.StandInServer.said("stand-in SMS to " + mobile).replaceFirst(".*code ", ""),
                standin.server.StandInServer.said("stand-in mail to " + email).replaceFirst(".*code ", ""), null, null);
        api.mobileUpdate(request).blockingFirst();
    }
}

/*
 * Builds each dialog directly, with the same arguments its caller passes, on top of a
 * LoginActivity opened fresh before each test. The callbacks append to the shared answers list, so
 * one list comparison checks both what each dialog handed back and the order it came in. The first
 * test confirms each dialog and checks it closes. The second checks what the dialogs refuse or
 * keep: extra decimals, an unchanged mode, a short report, the no-reminder flag and an unticked
 * agreement. tap waits out the dialogs' tap interval, and keys enters text one character at a
 * time.
 */
package com.elmevex.royalq.dialog;

import static com.elmevex.royalq.AppTestKit.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.activity.LoginActivity;

import io.dcloud.baselib.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The dialogs the areas open, each built as its caller builds it: what each hands back, and what it refuses. */
@RunWith(AppTestRunner.class)
public class DialogsTest {
    /**
     * Filled by every callback in the order it fires. JUnit makes a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<Object> answers = new ArrayList<>();
    private Activity caller;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
        // LoginActivity serves only as the window the dialogs attach to.
        caller = open(LoginActivity.class);
    }

    private static void tap(android.app.Dialog d, int id) throws InterruptedException {
        Thread.sleep(510); // the dialogs drop taps within 500 ms of the last
        d.findViewById(id).performClick();
    }

    private static void keys(EditText field, String typed) {
        // Each character is appended on its own, as a key press would be, so the field checks
        // every step. This is how the ninth decimal below gets refused.
        for (char c : typed.toCharArray()) field.append(String.valueOf(c));
    }

    @Test
    public void eachHandsItsAnswerToItsCaller() throws Exception {
        // The null arguments leave those options unset. answers::add takes the confirmed value.
        StartPriceDialog price = new StartPriceDialog(caller, "binance", "BTCUSDT", null, answers::add);
        price.show();
        keys(price.findViewById(R.id.edt_input), "64250.5");
        tap(price, R.id.tv_confirm);
        StartLossDialog loss = new StartLossDialog(caller, answers::add);
        loss.show();
        ((EditText) loss.findViewById(R.id.edt_input)).setText("12");
        tap(loss, R.id.tv_confirm);
        // The Kotlin callback has to return Unit.INSTANCE to fit the dialog's function type.
        EditDialog edit = new EditDialog(caller, "Nickname", "Ann", null, null, c -> { answers.add(c); return kotlin.Unit.INSTANCE; });
        edit.show();
        ((EditText) edit.findViewById(R.id.edt_content)).setText("Ann Lee");
        tap(edit, R.id.tv_confirm);
        ConfirmDialog confirm = new ConfirmDialog(caller, "Delete?", null, true, null, "Cancel", () -> { answers.add("confirmed"); return kotlin.Unit.INSTANCE; });
        confirm.show();
        // Cancel fires no callback, so the "confirmed" answer comes only from the second showing.
        tap(confirm, R.id.tv_cancel);
        // The same dialog instance is shown again after the cancel.
        confirm.show();
        tap(confirm, R.id.tv_confirm);
        ExpiredDialog expired = new ExpiredDialog(caller, () -> { answers.add("renew"); return kotlin.Unit.INSTANCE; });
        expired.show();
        tap(expired, R.id.tv_confirm);
        NewAlertDialog alert = new NewAlertDialog(caller, "Action required", "Deposit", "Later", "Go", () -> { answers.add("go"); return kotlin.Unit.INSTANCE; });
        alert.show();
        tap(alert, R.id.tv_confirm);
        // Six answers in calling order, with nothing added by the cancel.
        assertEquals(java.util.Arrays.asList("64250.5", "12", "Ann Lee", "confirmed", "renew", "go"), answers);
        assertFalse(price.isShowing() || loss.isShowing() || edit.isShowing() || confirm.isShowing() || expired.isShowing());
    }

    @Test
    public void rulesTheDialogsKeep() throws Exception {
        // a start price takes no more decimals than the pair's price has (8 for a pair not loaded)
        StartPriceDialog price = new StartPriceDialog(caller, "binance", "NOPE", null, answers::add);
        price.show();
        EditText input = price.findViewById(R.id.edt_input);
        keys(input, "1.123456789"); // typed key by key: the ninth place is refused
        assertEquals("1.12345678", input.getText().toString());

        // a strategy mode confirmed unchanged is no answer
        StrategyModeDialog mode = new StrategyModeDialog(caller, 1, answers::add);
        mode.show();
        tap(mode, R.id.tv_confirm);
        mode.show();
        tap(mode, R.id.ll_sub_mode_real);
        tap(mode, R.id.tv_confirm);
        assertEquals(java.util.Collections.singletonList(2), answers);

        // a report in one's own words needs 30 characters
        ReportDialog report = new ReportDialog(caller, c -> { answers.add(c); return kotlin.Unit.INSTANCE; });
        report.show();
        ((RadioButton) report.findViewById(R.id.rb_content_5)).setChecked(true);
        ((EditText) report.findViewById(R.id.edt_content_other)).setText("too short");
        assertFalse(report.findViewById(R.id.tv_confirm).isEnabled());
        // 33 characters, which passes the 30-character minimum that the 9 of "too short" misses.
        String words = "He posts the same scam link daily";
        ((EditText) report.findViewById(R.id.edt_content_other)).setText(words);
        assertTrue(report.findViewById(R.id.tv_confirm).isEnabled());
        tap(report, R.id.tv_confirm);
        // Index 1, because index 0 already holds the 2 from the mode dialog.
        assertEquals(words, answers.get(1));

        // "no more reminders" is kept for the user
        NoMoreReminderDialog reminder = new NoMoreReminderDialog(caller, "Mind the risk", "sp_risk_read", () -> answers.add("read"));
        reminder.show();
        ((CheckBox) reminder.findViewById(R.id.cb_no_reminder)).setChecked(true);
        tap(reminder, R.id.tv_confirm);
        // The flag is read back as true from SPUtils under the key the dialog was given.
        assertTrue(SPUtils.Companion.getInstance("").getBoolean("sp_risk_read", false));

        // an activation code goes nowhere before the agreement is ticked
        ActivateCodeDialog code = new ActivateCodeDialog(caller, c -> answers.add("code " + c));
        code.show();
        ((EditText) code.findViewById(R.id.edt_code)).setText("AB12CD");
        // Without the ticked agreement the tap only shows the plz_agree_agreement toast, and no
        // answer is added.
        tap(code, R.id.tv_confirm);
        assertEquals(caller.getString(R.string.plz_agree_agreement), ShadowToast.getTextOfLatestToast());
        ((CheckBox) code.findViewById(R.id.cb_protocol)).setChecked(true);
        tap(code, R.id.tv_confirm);
        // Only the four accepted answers are present, in order.
        assertEquals(java.util.Arrays.asList(2, words, "read", "code AB12CD"), answers);
    }
}

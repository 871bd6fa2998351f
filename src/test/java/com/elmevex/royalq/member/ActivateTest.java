/*
 * Covers the two routes to membership activation, both of which the server refuses, leaving the
 * level at 0. The code route goes from settings through the inviter confirmation to an
 * ActivateCodeDialog, and checks the agreement tick and an empty code before the real submit. The
 * fee route uses fromActivate twice: with no coins it lands on DepositActivity, and after a 130
 * USDT deposit it lands on ActivateActivity.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.member.MemberKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.coin.DepositActivity;
import com.elmevex.royalq.dialog.ActivateCodeDialog;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.google.gson.JsonObject;

import io.dcloud.component.common.utils.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: activation by code (settings) or by fee (mine tab); the stand-in refuses both, and the check stays. */
@RunWith(AppTestRunner.class)
public class ActivateTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void activationCodeIsAskedForAndRefused() throws Exception {
        MemberKit.freshInstall();
        AppTestKit.signIn();
        // fromMine reaches the settings screen through the mine tab.
        SettingActivity setting = MemberKit.fromMine(R.id.rl_setting);
        tap(setting, R.id.ll_activation);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)); // the inviter is confirmed
        Dialog code = ShadowDialog.getLatestDialog();
        assertTrue(code instanceof ActivateCodeDialog);

        ((EditText) code.findViewById(R.id.edt_code)).setText("QX7-2026-KEY");
        tap(code.findViewById(R.id.tv_confirm)); // the agreement is not ticked
        assertEquals(setting.getString(R.string.plz_agree_agreement), ShadowToast.getTextOfLatestToast());

        ((CheckBox) code.findViewById(R.id.cb_protocol)).setChecked(true);
        ((EditText) code.findViewById(R.id.edt_code)).setText("");
        // Ticked but empty, the code gives plz_activate_code and the dialog stays open.
        tap(code.findViewById(R.id.tv_confirm));
        assertEquals(setting.getString(R.string.plz_activate_code), ShadowToast.getTextOfLatestToast());
        assertTrue(code.isShowing());

        ((EditText) code.findViewById(R.id.edt_code)).setText("QX7-2026-KEY");
        tap(code.findViewById(R.id.tv_confirm));
        // The dialog closes only when the server's answer arrives, after which the refusal toast
        // is checked.
        AppTestKit.waitFor("the answer", () -> !code.isShowing());
        assertEquals("This activation code is not valid", ShadowToast.getTextOfLatestToast());
        // The refused code leaves the level at 0 on the server.
        assertEquals(0, HttpManager.INSTANCE.getApiService().getActivate().blockingFirst().getData().getLevel());
    }

    @Test
    public void activationByFeeAsksForADepositFirstThenIsRefused() throws Exception {
        String email = MemberKit.newMember("fee"); // no coins yet
        JsonObject country = new JsonObject();
        country.addProperty("country", 1); // set as the location screen sets it
        // The country is saved on the server first.
        MemberHttpManager.INSTANCE.getApiService().usersSetting(country).blockingFirst();
        // The country is also written into the cached user, so the app sees it without reloading
        // the profile.
        UserInfo.Companion.getInstance().getUserBean().getProps().setCountry(1);
        Activity deposit = fromActivate();
        assertTrue(deposit instanceof DepositActivity);
        // The first argument prints every visible text if the tip, formatted with 120, is not
        // found.
        assertTrue(AppTestKit.visibleTexts(deposit).toString(),
                AppTestKit.visibleTexts(deposit).contains(deposit.getString(R.string.deposit_activate_tips, "120")));

        // 130 USDT is at least the 120 named in the tip, so the second balance check opens
        // ActivateActivity.
        AppTestKit.deposit(email, "USDT", "tron", "130");
        Activity activate = fromActivate();
        assertTrue(activate instanceof ActivateActivity);
        tap(activate, R.id.tv_confirm);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)); // the inviter is confirmed
        AppTestKit.waitFor("the refusal", () -> "This activation code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        // A refused activation leaves the screen open for another try.
        assertFalse(activate.isFinishing());
        assertEquals(0, HttpManager.INSTANCE.getApiService().getActivate().blockingFirst().getData().getLevel());
    }

    /** The mine tab's activate button: the screen its balance check starts. */
    private static Activity fromActivate() {
        MainActivity main = AppTestKit.open(MainActivity.class);
        tap(main, com.royalq.royalq.R.id.ll_mine);
        AppTestKit.pass(1000);
        tap(main, R.id.tv_activate);
        // Peeking does not take the started intent, so next() below can still open that screen.
        AppTestKit.waitFor("the balance check", () -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        return AppTestKit.next(main);
    }
}

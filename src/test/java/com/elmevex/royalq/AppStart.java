package com.elmevex.royalq;

import static com.elmevex.royalq.AppTestKit.app;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.pass;
import static com.elmevex.royalq.AppTestKit.visibleTexts;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.SeekBar;

import io.dcloud.baselib.util.SizeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as its host does it here: the stand-in server up, then under Robolectric the
 * launcher screen from the manifest, the app's own routing, and a user who signs in with the
 * stand-in's account. Each screen reached is printed with its visible texts. Not one of the tests:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static Activity show(Activity screen) {
        System.out.println("\n== " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen)) System.out.println("   " + text);
        return screen;
    }

    @Test
    public void start() throws Exception {
        AppTestKit.startServer();
        Activity splash = show(open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())));
        pass(4000);
        Activity login = show(next(splash));

        // the user types the stand-in's account and password, confirms, and slides the captcha's piece into its gap
        ((EditText) login.findViewById(R.id.edt_account)).setText(AppTestKit.ACCOUNT);
        ((EditText) login.findViewById(R.id.edt_password)).setText(AppTestKit.password());
        login.findViewById(R.id.tv_confirm).performClick();
        waitFor("the captcha", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.iv_captcha_thumb).getMeasuredWidth() > 0);
        Dialog captcha = ShadowDialog.getLatestDialog();
        SeekBar slider = captcha.findViewById(R.id.sb_captcha);
        waitFor("the captcha's picture", () -> captcha.findViewById(R.id.tv_loading).getVisibility() != android.view.View.VISIBLE);
        pass(100);
        int gap = SizeUtils.INSTANCE.dp2px(AppTestKit.captchaGap(""));
        int room = captcha.findViewById(R.id.iv_captcha_bg).getMeasuredWidth() - captcha.findViewById(R.id.iv_captcha_thumb).getMeasuredWidth();
        slider.setProgress(Math.round(gap * (float) slider.getMax() / room));
        pass(100);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

        waitFor("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity welcome = show(next(login));
        if (!(welcome instanceof MainActivity)) {
            welcome.findViewById(R.id.iv_close).performClick(); // the user skips the welcome pages
            show(next(welcome));
        }
    }
}

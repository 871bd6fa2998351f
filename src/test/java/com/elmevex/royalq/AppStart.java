package com.elmevex.royalq;

import static com.elmevex.royalq.AppTestKit.app;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.pass;
import static com.elmevex.royalq.AppTestKit.visibleTexts;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/**
 * The app's start, as its host does it here: the stand-in server up, then under Robolectric the
 * launcher screen from the manifest, the app's own routing, and a user who signs in with the
 * stand-in's account. Each screen reached is printed with its visible texts. Not one of the tests:
 * run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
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
        AppTestKit.slide(AppTestKit.captcha(), 0);

        waitFor("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity welcome = show(next(login));
        if (!(welcome instanceof MainActivity)) {
            welcome.findViewById(R.id.iv_close).performClick(); // the user skips the welcome pages
            show(next(welcome));
        }
    }
}

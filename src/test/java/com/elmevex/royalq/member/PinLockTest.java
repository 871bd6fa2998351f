/*
 * A Robolectric test of the passcode lock, run against a server started once for the class.
 * Turning the lock on from the security center starts a PinLockActivity that takes six digits and
 * then asks for them again; a mismatch shows a dialog and starts over. Once the lock is set,
 * opening MainActivity starts the lock screen again: one wrong code leaves four tries, and the
 * right code closes it. Each lock screen is built from the intent that was started, through an
 * ActivityController, and is destroyed by hand afterwards.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.dialog;
import static com.elmevex.royalq.member.AccountKit.me;
import static com.elmevex.royalq.member.AccountKit.tap;
import static com.elmevex.royalq.member.AccountKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job: the passcode lock turned on in the security center, then asked for when the app starts. */
@RunWith(AppTestRunner.class)
public class PinLockTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    private static void enter(PinLockActivity pin, String code) {
        for (char c : code.toCharArray()) {
            // Each digit clicks the button whose id is named "tv_number_" plus that digit, looked
            // up at run time, so the code may contain only characters that have such a button.
            pin.findViewById(pin.getResources().getIdentifier("tv_number_" + c, "id", pin.getPackageName())).performClick();
        }
    }

    /** The lock screen the intent starts, closed by the system once it finishes. */
    private static ActivityController<PinLockActivity> lock(Intent intent) {
        // setup takes the screen through create, start and resume, so its buttons can be clicked
        // at once.
        return Robolectric.buildActivity(PinLockActivity.class, intent).setup();
    }

    @Test
    public void passcodeSetThenAskedAtStart() throws Exception {
        MainActivity main = me();
        SafetyActivity safety = tap(main, R.id.rl_security_center);
        assertFalse(safety.findViewById(R.id.iv_biometrics_pin).isSelected());
        click(safety, R.id.iv_biometrics_pin);
        ActivityController<PinLockActivity> create = lock(shadowOf(safety).getNextStartedActivity());
        PinLockActivity pin = create.get();
        enter(pin, "123456");
        // After six digits the title changes to confirm_passcode.
        assertEquals(pin.getString(R.string.confirm_passcode), text(pin, R.id.tv_title));
        enter(pin, "654321"); // not the same: start again
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .contains(pin.getString(R.string.passcode_not_match)));
        // The mismatch sends the flow back to creation, so the next two entries must create the
        // code and then confirm it.
        assertEquals(pin.getString(R.string.create_passcode), text(pin, R.id.tv_title));
        enter(pin, "123456");
        enter(pin, "123456");
        assertTrue(pin.isFinishing());
        // Finishing does not destroy the screen under Robolectric, so the controller takes it
        // through pause, stop and destroy before the next screen is built.
        create.pause().stop().destroy();

        SafetyActivity shown = tap(main, R.id.rl_security_center);
        assertTrue(shown.findViewById(R.id.iv_biometrics_pin).isSelected());

        MainActivity started = open(MainActivity.class);
        // A newly opened MainActivity must start the lock screen before anything else.
        ActivityController<PinLockActivity> verify = lock(shadowOf(started).getNextStartedActivity());
        PinLockActivity asked = verify.get();
        enter(asked, "999999");
        // One wrong entry leaves 4 tries, formatted into the remaining string.
        assertEquals(String.format(asked.getString(R.string.remaining), 4), text(asked, R.id.tv_message));
        assertFalse(asked.isFinishing());
        enter(asked, "123456");
        assertTrue(asked.isFinishing());
        verify.pause().stop().destroy();
    }
}

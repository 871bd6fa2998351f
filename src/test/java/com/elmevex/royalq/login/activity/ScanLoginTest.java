/*
 * Drives the home tab's QR scanner from end to end under Robolectric. scan() taps the scan icon
 * and renders the given text as a PNG in the cache directory. It then feeds that file to the
 * scanner's CaptureFragment album decoder, forwards the scanner's result to the main screen, and
 * returns the screen the main screen starts. The test calls scan() four times on one signed-in
 * main screen, so toasts from earlier steps stay visible to later assertions.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.scan.QrScanActivity;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: a web login confirmed by scanning its QR code from the home tab; a code is good once. */
@RunWith(AppTestRunner.class)
public class ScanLoginTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    /** The home tab's scanner pointed at a QR code showing text; the screen the home tab opens for it. */
    private static ScanLoginActivity scan(MainActivity main, String text) throws Exception {
        LoginKit.tap(main.findViewById(R.id.iv_scan));
        // The request intent is kept so that receiveResult below can pair it with the scanner's
        // result.
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        QrScanActivity scanner = next(main);
        File picture = new File(main.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Renders a 400 by 400 code with no logo bitmap and writes it as PNG; the try block
            // closes the stream before the decoder reads the file.
            CodeUtils.createImage(text, 400, 400, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (androidx.fragment.app.Fragment f : scanner.getSupportFragmentManager().getFragments()) {
            // Decodes the saved file as if it had been picked from the album, so no camera is
            // needed; every CaptureFragment found gets the same path.
            if (f instanceof CaptureFragment) ((CaptureFragment) f).handleDecode2Album(picture.getPath());
        }
        AppTestKit.idle();
        // A successful decode must finish the scanner, or there is no result to forward.
        assertTrue(scanner.isFinishing());
        // Robolectric does not deliver activity results by itself, so the scanner's result code
        // and intent are handed to the main screen by hand.
        shadowOf(main).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return next(main);
    }

    @Test
    public void confirmsAWebLoginOnce() throws Exception {
        AppTestKit.signIn();
        MainActivity main = open(MainActivity.class);
        // The code is a URL prefix followed by the Base64 of four fields separated by ampersands;
        // the assertions then expect the second field on tv_device and the fourth on
        // tv_ip_location.
        String qr = "https://app-host.example/qr/" + Base64.encodeToString("tx-7781&Chrome on Linux&10.1.2.3&Jakarta".getBytes(), Base64.NO_WRAP);
        ScanLoginActivity confirm = scan(main, qr);
        assertEquals("Chrome on Linux", ((TextView) confirm.findViewById(R.id.tv_device)).getText().toString());
        assertEquals("Jakarta", ((TextView) confirm.findViewById(R.id.tv_ip_location)).getText().toString());
        confirm.findViewById(R.id.tv_confirm).performClick();
        // The confirm screen finishing is the sign that the server accepted the login.
        waitFor("the login confirmed", confirm::isFinishing);

        // the same code again: the stand-in holds it as used, and the screen stays for another try
        ScanLoginActivity again = scan(main, qr);
        again.findViewById(R.id.tv_confirm).performClick();
        // Both conditions are awaited, the button enabled again and a toast present, so the
        // refusal has fully arrived before its text is checked.
        waitFor("the used code refused", () -> again.findViewById(R.id.tv_confirm).isEnabled() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This QR code has already been used", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        // a code without a login in it
        ScanLoginActivity empty = scan(main, "https://app-host.example/qr/");
        // With nothing after the prefix, the screen shows invalid_qr_code and closes itself.
        assertEquals(confirm.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        // a code whose login part is not Base64
        ShadowToast.reset();
        // The tail "login?id=7781" is not a Base64 login payload, so it must end the same way as
        // the empty code.
        ScanLoginActivity garbled = scan(main, "https://app-host.example/qr/login?id=7781");
        assertEquals(confirm.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertTrue(garbled.isFinishing());
    }
}

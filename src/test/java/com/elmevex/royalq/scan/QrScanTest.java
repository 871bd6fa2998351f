/*
 * Scans a QR code from a gallery picture with no camera and no real media store. scanPicture
 * follows the flow from the home tab's scan icon to the scanner, then answers the scanner's pick
 * request with a content Uri that the Gallery provider serves. It also hands the scanner's result
 * back to MainActivity by hand. Gallery reads its static picture field, which scanPicture rewrites
 * before each answer. The test checks that a login code opens the login confirmation with the
 * device and place filled in. It also checks that a picture with no code gives the invalid-code
 * toast.
 */
package com.elmevex.royalq.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.activity.ScanLoginActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: a QR code scanned from a picture picked in the gallery, from the home tab's scanner, and its result acted on. */
@RunWith(AppTestRunner.class)
public class QrScanTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The system's media store as the gallery leaves it: one picture, row 7 (Robolectric has none). */
    public static class Gallery extends ContentProvider {
        /**
         * Set by scanPicture before each pick result. query and openFile serve this one file
         * whatever Uri they are given.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Uses the columns asked for, or _ID and DATA when the projection is null.
            String[] columns = projection != null ? projection : new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Every column except _ID gets the file's path, so DATA resolves to the picture. _ID
            // is 7, matching the last segment of the Uri handed to the scanner.
            for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals(MediaStore.Images.Media._ID) ? (Object) 7L : picture.getPath();
            c.addRow(row);
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Gives a read-only descriptor on the same file, for code that opens the Uri as a
            // stream instead of using the DATA path.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The type is fixed to PNG, matching the files scanPicture writes. insert, delete and
         * update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The home tab's scanner, a picture showing text (no code when null) picked in the gallery; the screen the home tab opens then. */
    private static Activity scanPicture(MainActivity main, String text) throws Exception {
        AppTestKit.pause();
        main.findViewById(R.id.iv_scan).performClick();
        AppTestKit.idle();
        // The scanner is started for a result. Its intent is kept in asked so the scanner's answer
        // can later be delivered back to main by hand.
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        QrScanActivity scanner = AppTestKit.next(main);
        AppTestKit.pause();
        scanner.findViewById(R.id.tv_right).performClick();
        Intent pick = shadowOf(scanner).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picture is written under external storage's DCIM folder, and Gallery reports that
        // path.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        Gallery.picture = new File(dir, "picked.png");
        // With no text, a blank 200 by 200 bitmap is written, which holds no code. Otherwise
        // CodeUtils draws a 400 by 400 QR code of the text.
        Bitmap image = text == null ? Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888) : CodeUtils.createImage(text, 400, 400, null);
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The Uri ends in 7, the id Gallery reports, and RESULT_OK has the scanner decode the
        // picture.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppTestKit.idle();
        // Once decoding is done the scanner finishes with a result. Its result code and intent are
        // passed to main through receiveResult, under the intent kept in asked.
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Returns whatever main starts in reply: the login confirmation, or the scan result
        // screen.
        return AppTestKit.next(main);
    }

    @Test
    public void loginCodeInAPictureOpensTheLoginConfirmation() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        Robolectric.setupContentProvider(Gallery.class, "media");
        MainActivity main = AppTestKit.open(MainActivity.class);
        // The code is a URL ending in the Base64 of ampersand-separated fields; NO_WRAP keeps it
        // free of line breaks. The assertions below expect the second field as the device and the
        // fourth as the place.
        String qr = "https://app-host.example/qr/" + Base64.encodeToString("tx-51&Firefox on Mac&10.4.5.6&Surabaya".getBytes(), Base64.NO_WRAP);
        ScanLoginActivity login = (ScanLoginActivity) scanPicture(main, qr);
        assertEquals("Firefox on Mac", ((TextView) login.findViewById(R.id.tv_device)).getText().toString());
        assertEquals("Surabaya", ((TextView) login.findViewById(R.id.tv_ip_location)).getText().toString());

        // a picture with no code in it: the result screen says so and closes
        Activity result = scanPicture(main, null);
        // The second scan reuses the same main screen and provider. The result screen must toast
        // the invalid-code message and finish itself.
        assertTrue(result instanceof ScanResultActivity);
        assertEquals(result.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertTrue(result.isFinishing());
    }
}

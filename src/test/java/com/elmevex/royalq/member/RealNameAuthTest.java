/*
 * Drives the identity check end to end against the test server started once for the class. An
 * account is registered with country code 81, and the test opens the security center from the
 * profile tab. The form is then submitted too early twice: first it is refused for the missing
 * name, then for the missing pictures. Next each side's picture is picked and uploaded, and the
 * stored application is read back through the app's API client. Screens are reached through
 * AccountKit's click and tap helpers, and asynchronous steps are awaited by polling with waitFor.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.waitFor;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.tap;
import static com.elmevex.royalq.member.AccountKit.text;
import static com.elmevex.royalq.member.AccountKit.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: the identity check from the security center, for a user whose country asks for it. */
@RunWith(AppTestRunner.class)
public class RealNameAuthTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void identityIsSubmittedWithBothPictures() throws Exception {
        AccountKit.fresh();
        AccountKit.register("rina.realname@example.com", 81); // Japan asks for the check
        MainActivity main = AppTestKit.open(MainActivity.class);
        // The profile tab is clicked first, and the security center row is tapped from it.
        click(main, R.id.ll_mine);
        SafetyActivity safety = tap(main, R.id.rl_security_center);
        // The entry's visibility is polled rather than asserted, because it may still be hidden
        // when the security screen first opens.
        waitFor("the identity check offered", () -> safety.findViewById(R.id.tv_real_name_auth).getVisibility() == View.VISIBLE);
        RealNameAuthActivity check = tap(safety, R.id.tv_real_name_auth);
        waitFor("the form", () -> check.findViewById(R.id.ll_not_certified).getVisibility() == View.VISIBLE);

        // The empty form must be refused with the name prompt. The picture prompt only appears
        // once a name and an ID number are typed, so the checks run in that order.
        click(check, R.id.tv_confirm);
        assertEquals(check.getString(R.string.plz_name), ShadowToast.getTextOfLatestToast());
        type(check, R.id.edt_name, "Rina Sato");
        type(check, R.id.edt_id_number, "JP4412345678");
        click(check, R.id.tv_confirm);
        assertEquals(check.getString(R.string.plz_upload_auth_photo), ShadowToast.getTextOfLatestToast());

        // Each pass fills one side: the front gets a red picture and the back a blue one, so the
        // two uploaded files differ.
        int[] sides = {R.id.iv_front, R.id.iv_back};
        String[] names = {"frontName", "backName"}; // the uploaded pictures' ids the screen keeps
        for (int i = 0; i < 2; i++) {
            click(check, sides[i]);
            // The click must start an ACTION_PICK intent. The test answers it itself with a file
            // Uri in place of a gallery.
            Intent pick = shadowOf(check).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(check).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(i == 0 ? Color.RED : Color.BLUE))));
            // The upload only shows in the screen's private frontName or backName field. So that
            // field is read by reflection and polled until it is non-null; confirming earlier
            // would bring back the missing-picture prompt.
            java.lang.reflect.Field kept = RealNameAuthActivity.class.getDeclaredField(names[i]);
            kept.setAccessible(true);
            waitFor("the picture uploaded", () -> {
                try {
                    return kept.get(check) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        }
        // With both pictures kept, confirm submits the form. The screen then swaps the form for
        // the under-review status.
        click(check, R.id.tv_confirm);
        waitFor("under review", () -> check.getString(R.string.under_review).equals(text(check, R.id.tv_status)));
        assertEquals(View.GONE, check.findViewById(R.id.ll_not_certified).getVisibility());

        // Reads the application straight from the server, taking the first list entry as this
        // account's one.
        JsonObject held = MemberHttpManager.INSTANCE.getApiService().certification().blockingFirst()
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("APPLY", held.get("status").getAsString());
        assertEquals("Rina Sato", held.get("name").getAsString());
        assertEquals("JP4412345678", held.get("id_number").getAsString());
        // The pictures come back as one comma-separated string, so two parts mean both sides were
        // stored.
        assertEquals(2, held.get("pictures").getAsString().split(",").length);
    }

    /**
     * Writes a 320 by 200 single-colour JPEG at quality 90 into the app's cache directory.
     * System.nanoTime in the name keeps the two files apart.
     */
    private static File picture(int color) throws Exception {
        File file = new File(AppTestKit.app().getCacheDir(), "id-" + System.nanoTime() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Try-with-resources closes the stream before the file's Uri is handed to the screen.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}

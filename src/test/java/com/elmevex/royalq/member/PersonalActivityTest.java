/*
 * Robolectric tests of the profile screen opened from the Me tab, run against a server started
 * once for the class. The nickname is changed through its edit dialog; a two-letter name is
 * refused with a toast, and a valid one shows on the profile, on the Me tab and on the server. A
 * user registered with an unlisted country picks one from a list of six, after which the location
 * row is disabled. The avatar is picked, cropped and uploaded, and the image the server then
 * returns must be square. After each test the shared account's nickname is set back through the
 * API.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.waitFor;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.dialog;
import static com.elmevex.royalq.member.AccountKit.me;
import static com.elmevex.royalq.member.AccountKit.tap;
import static com.elmevex.royalq.member.AccountKit.text;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs: the profile from the Me tab, its avatar uploaded, its nickname changed (and refused when too short), its location picked and shown. */
@RunWith(AppTestRunner.class)
public class PersonalActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The stand-in's account is shared by every test: its nickname goes back. */
    @After
    public void restore() {
        // Setting the name back to "root" is what lets nicknameIsSavedAndShown expect "root" at
        // its start, whichever test ran before it.
        MemberHttpManager.INSTANCE.getApiService().setUserNickname("root").blockingFirst();
    }

    private static String stored() {
        // The nickname is read from the server, so a refused rename can be shown to have changed
        // nothing there.
        return MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getNickname();
    }

    /**
     * rename only fills the dialog and presses its positive button; it does not wait, so callers
     * check the toast or wait for the new text.
     */
    private static void rename(PersonalActivity personal, String name) {
        click(personal, R.id.tv_nickname);
        AlertDialog edit = (AlertDialog) dialog();
        ((EditText) edit.findViewById(R.id.edt_nickname)).setText(name);
        click(edit.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void nicknameIsSavedAndShown() throws Exception {
        MainActivity main = me();
        PersonalActivity personal = tap(main, R.id.ll_personal);
        // The location "US" appearing shows the profile has loaded before the nickname is read.
        waitFor("the location", () -> "US".equals(text(personal, R.id.tv_location)));
        assertEquals("root", text(personal, R.id.tv_nickname));

        // "ab" is too short: the profile shows the nickname_error_tips toast and the stored name
        // stays "root".
        rename(personal, "ab");
        assertEquals(personal.getString(R.string.nickname_error_tips), ShadowToast.getTextOfLatestToast());
        assertEquals("root", stored());

        rename(personal, "Marigold");
        waitFor("the new nickname", () -> "Marigold".equals(text(personal, R.id.tv_nickname)));
        assertEquals("Marigold", stored());
        // The Me tab reloads separately, so its name is polled too.
        waitFor("the Me tab's name", () -> "Marigold".equals(text(main, R.id.tv_username)));
    }

    /** A user from no listed country picks one; it is saved and shown, and no longer offered. */
    @Test
    public void locationIsSavedAndShown() throws Exception {
        AccountKit.fresh();
        AccountKit.register("ines.location@example.com", 999); // Other
        MainActivity main = com.elmevex.royalq.AppTestKit.open(MainActivity.class);
        click(main, R.id.ll_mine);
        PersonalActivity personal = tap(main, R.id.ll_personal);
        // Country 999 has no entry in the list, so the profile shows the "other" label.
        waitFor("the location", () -> personal.getString(R.string.other).equals(text(personal, R.id.tv_location)));
        LocationActivity location = tap(personal, R.id.ll_location);
        androidx.recyclerview.widget.RecyclerView list = location.findViewById(R.id.recycler_view);
        waitFor("the countries", () -> list.getAdapter().getItemCount() == 6);
        click(list.findViewHolderForAdapterPosition(1).itemView); // GB
        // tv_right confirms the choice; the picker's result is then passed back to the profile by
        // hand.
        click(location.findViewById(R.id.tv_right));
        org.robolectric.Shadows.shadowOf(personal).receiveResult(new android.content.Intent(personal, LocationActivity.class),
                org.robolectric.Shadows.shadowOf(location).getResultCode(), org.robolectric.Shadows.shadowOf(location).getResultIntent());
        waitFor("the new location", () -> "GB".equals(text(personal, R.id.tv_location)));
        // The server stores 44 for the GB row that was picked.
        assertEquals(44, MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getProps().getCountry());
        org.junit.Assert.assertFalse(personal.findViewById(R.id.ll_location).isEnabled());
    }

    /** The avatar: a picture picked, cropped square and uploaded; the stand-in then serves it at the address the profile loads. */
    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        PersonalActivity personal = tap(me(), R.id.ll_personal);
        click(personal, R.id.ll_avatar);
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(personal).getNextStartedActivity();
        // Picking is the system's job, so the test answers the ACTION_PICK intent itself with a
        // 400 by 300 picture file.
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        org.robolectric.Shadows.shadowOf(personal).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picture(400, 300))));
        // The crop intent is only peeked, so next() can still start the crop screen from it and
        // the same intent can be given to receiveResult afterwards.
        android.content.Intent cropping = org.robolectric.Shadows.shadowOf(personal).peekNextStartedActivity();
        android.app.Activity crop = AppTestKit.next(personal);
        // The crop screen is laid out first so its OK button can be found by its text and clicked.
        net.gardavex.nim.ImTestKit.laidOut(crop.getWindow().getDecorView());
        net.gardavex.nim.ImTestKit.withText(crop.getWindow().getDecorView(), android.widget.Button.class, crop.getString(android.R.string.ok)).performClick();
        org.robolectric.Shadows.shadowOf(personal).receiveResult(cropping, org.robolectric.Shadows.shadowOf(crop).getResultCode(),
                org.robolectric.Shadows.shadowOf(crop).getResultIntent());
        // The edit_success toast is the only sign that the upload has finished.
        waitFor("the upload", () -> personal.getString(R.string.edit_success).equals(ShadowToast.getTextOfLatestToast()));

        String id = io.dcloud.component.common.utils.UserInfo.Companion.getInstance().getUserBean().getId();
        // The image is fetched by user id from the address the profile loads it from and decoded,
        // so its size can be checked.
        byte[] held = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("https://api.app.example/sso/users/image?user_id=" + id).build()).execute().body().bytes();
        android.graphics.Bitmap avatar = android.graphics.BitmapFactory.decodeByteArray(held, 0, held.length);
        assertEquals(avatar.getWidth(), avatar.getHeight()); // the 400 x 300 picture cropped square
    }

    private static java.io.File picture(int width, int height) throws Exception {
        // The nanoTime suffix gives each call its own file in the cache directory; the picture is
        // a single colour saved as a JPEG at quality 90.
        java.io.File file = new java.io.File(AppTestKit.app().getCacheDir(), "pick-" + System.nanoTime() + ".jpg");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.rgb(200, 80, 40));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}

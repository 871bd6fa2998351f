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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs: the profile from the Me tab, its nickname changed (and refused when too short), its location picked and shown. */
@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The stand-in's account is shared by every test: its nickname goes back. */
    @After
    public void restore() {
        MemberHttpManager.INSTANCE.getApiService().setUserNickname("root").blockingFirst();
    }

    private static String stored() {
        return MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getNickname();
    }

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
        waitFor("the location", () -> "US".equals(text(personal, R.id.tv_location)));
        assertEquals("root", text(personal, R.id.tv_nickname));

        rename(personal, "ab");
        assertEquals(personal.getString(R.string.nickname_error_tips), ShadowToast.getTextOfLatestToast());
        assertEquals("root", stored());

        rename(personal, "Marigold");
        waitFor("the new nickname", () -> "Marigold".equals(text(personal, R.id.tv_nickname)));
        assertEquals("Marigold", stored());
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
        waitFor("the location", () -> personal.getString(R.string.other).equals(text(personal, R.id.tv_location)));
        LocationActivity location = tap(personal, R.id.ll_location);
        androidx.recyclerview.widget.RecyclerView list = location.findViewById(R.id.recycler_view);
        waitFor("the countries", () -> list.getAdapter().getItemCount() == 6);
        click(list.findViewHolderForAdapterPosition(1).itemView); // GB
        click(location.findViewById(R.id.tv_right));
        org.robolectric.Shadows.shadowOf(personal).receiveResult(new android.content.Intent(personal, LocationActivity.class),
                org.robolectric.Shadows.shadowOf(location).getResultCode(), org.robolectric.Shadows.shadowOf(location).getResultIntent());
        waitFor("the new location", () -> "GB".equals(text(personal, R.id.tv_location)));
        assertEquals(44, MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getProps().getCountry());
        org.junit.Assert.assertFalse(personal.findViewById(R.id.ll_location).isEnabled());
    }
}

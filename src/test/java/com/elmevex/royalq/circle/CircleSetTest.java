/*
 * Walks a circle owner through the settings screens of an open circle that one other user has
 * joined. Renaming goes through the info screen and is checked on the server with stored(). The
 * info screen's result is then handed back to settings, which must show the new name. Publishing
 * is switched from owner only to all members, and the server must report articlePower 2 with the
 * new name kept. The member list must show both accounts. The circle card's QR image is decoded
 * with ZXing and must read the invite link ending in the circle id.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.GroupBean;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

import net.gardavex.nim.ImTestKit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** The owner's circle settings: info renamed, publishing opened to members, the member list, and the circle card with its link. */
@RunWith(AppTestRunner.class)
public class CircleSetTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /**
     * Looks the circle up by id, passed as the last filter with a page of at most five, and
     * returns the first entry; an empty list throws IndexOutOfBoundsException and fails the test.
     */
    private static GroupBean stored(String gid) {
        // Asked in another form than the screens ask, so none of their answers kept for five seconds is read back.
        List<GroupBean> list = HttpManager.INSTANCE.getApiService().groupList(0, 5, null, null, null, null, null, null, null, gid)
                .blockingFirst().getData().getList();
        return list.get(0);
    }

    @Test
    public void ownerRenamesOpensPublishingAndSharesCard() throws Exception {
        fresh();
        long n = System.nanoTime();
        String owner = "so" + n + "@mail.example", member = "sm" + n + "@mail.example";
        io.dcloud.component.common.utils.UserBean ownerBean = register(owner);
        tradeRecord(owner);
        ownerBean = reload(owner);
        // The circle is open (no review) with articlePower 0, which is why the permission screen
        // opens with rb_owner checked.
        String gid = circle("Old Name " + n, false, 0);
        register(member);
        join(gid);
        // Registering the member left them signed in, so the owner is restored before any screen
        // is opened.
        use(ownerBean, owner);

        MainActivity main = circleTab();
        click(row(tabView(main), "Old Name " + n));
        CircleHomeActivity home = next(main);
        waitFor("circle loaded", () -> visibleTexts(home).contains("Old Name " + n));
        click(home.findViewById(R.id.iv_right));
        CircleSetActivity set = next(home);

        click(set.findViewById(R.id.ll_info));
        // The intent that opened the info screen is captured before next() consumes it, so it can
        // be matched when the result is delivered.
        Intent editing = shadowOf(set).peekNextStartedActivity();
        CircleInfoActivity info = next(set);
        ((EditText) info.findViewById(R.id.edt_name)).setText("New Name " + n);
        click(info.findViewById(R.id.tv_confirm));
        waitFor("saved", info::isFinishing);
        assertEquals("New Name " + n, stored(gid).getName());
        // Back in the settings, which reload the circle (the app keeps circle answers five seconds).
        Thread.sleep(5100);
        // Robolectric does not return results between activities by itself, so the info screen's
        // result code and data are handed to settings as though the screen had closed.
        shadowOf(set).receiveResult(editing, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        waitFor("settings reloaded", () -> visibleTexts(set).contains("New Name " + n));

        click(set.findViewById(R.id.ll_push_permission));
        PublishPermissionActivity permission = next(set);
        assertTrue(((RadioButton) permission.findViewById(R.id.rb_owner)).isChecked());
        click(permission.findViewById(R.id.rb_all));
        // rb_owner becoming enabled again is awaited before the server is read.
        waitFor("saved", () -> permission.findViewById(R.id.rb_owner).isEnabled());
        GroupBean now = stored(gid);
        // Choosing "all" stores articlePower 2, up from the 0 the circle was created with.
        assertEquals(2, (int) now.getArticlePower());
        // The name is checked again to show that saving the permission did not undo the earlier
        // rename.
        assertEquals("New Name " + n, now.getName());

        click(set.findViewById(R.id.ll_member));
        Activity members = next(set);
        waitFor("members", () -> visibleTexts(members).contains(member.substring(0, member.indexOf('@'))));
        assertTrue(visibleTexts(members).contains(owner.substring(0, owner.indexOf('@'))));

        click(set.findViewById(R.id.ll_card));
        CircleCardActivity card = next(set);
        // The card counts as drawn only when the view pager exists and the laid-out iv_qrcode
        // holds a bitmap, not a placeholder drawable.
        waitFor("card with link", () -> {
            ImageView qr = card.findViewById(R.id.view_pager) == null ? null
                    : (ImageView) ImTestKit.laidOut(card.getWindow().getDecorView()).findViewById(R.id.iv_qrcode);
            return qr != null && qr.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap code = ((BitmapDrawable) ((ImageView) card.getWindow().getDecorView().findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // One int per pixel, copied row by row with a stride equal to the width, so a 200 by 200
        // code fills 40000 entries.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The bitmap is turned into luminance and binarized for the reader; if no code is found,
        // decode throws and the test fails.
        String link = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The decoded link must end in this circle's id.
        assertEquals("https://invite.trading.example/community/" + gid, link);
    }
}

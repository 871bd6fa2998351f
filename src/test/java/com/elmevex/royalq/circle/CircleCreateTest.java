/*
 * Covers the create-circle screen opened from the add popup of the circle tab, against the server
 * started once for the class. openCreate taps the add icon, then the create item of the latest
 * popup, and returns the activity that starts. The first test fills the form, supplies a picture
 * through the pick and crop results, creates the circle and reads it back through the API filtered
 * by the user's id. The second uses an account set up without tradeRecord and expects a dialog
 * listing the two conditions, after which the screen closes.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.GroupBean;

import io.dcloud.component.common.utils.UserBean;

import java.util.List;

import net.gardavex.nim.ImTestKit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Creating a circle from the circle tab's add menu: for a member with a trading record, and the conditions shown to one without. */
@RunWith(AppTestRunner.class)
public class CircleCreateTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    private static CircleCreateActivity openCreate(MainActivity main) {
        click(tabView(main).findViewById(R.id.iv_add_circle));
        click(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_create));
        return next(main);
    }

    @Test
    public void memberWithRecordCreatesCircleWithPicture() throws Exception {
        fresh();
        long n = System.nanoTime();
        String email = "co" + n + "@mail.example";
        register(email);
        tradeRecord(email);
        UserBean me = reload(email);

        MainActivity main = circleTab();
        CircleCreateActivity create = openCreate(main);
        ((EditText) create.findViewById(R.id.edt_name)).setText("Moon Club " + n);
        ((EditText) create.findViewById(R.id.edt_info)).setText("We trade the moon");
        ((CheckBox) create.findViewById(R.id.cb_protocol)).setChecked(true);
        // Name, text and the protocol box are set, yet confirm stays disabled until a picture is
        // present.
        assertFalse("no picture yet", create.findViewById(R.id.tv_confirm).isEnabled());

        // The picture: picked from the gallery, then cropped square.
        click(create.findViewById(R.id.iv_head_default));
        Intent pick = shadowOf(create).getNextStartedActivity();
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureUri()));
        // peek leaves the crop intent queued so next can start the crop activity; the crop's
        // result is then handed back to the create screen by hand.
        Intent cropping = shadowOf(create).peekNextStartedActivity();
        Activity crop = next(create);
        ImTestKit.laidOut(crop.getWindow().getDecorView());
        // The crop is confirmed by the button whose text is the platform's OK string.
        ImTestKit.withText(crop.getWindow().getDecorView(), Button.class, crop.getString(android.R.string.ok)).performClick();
        shadowOf(create).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor("picture ready", () -> create.findViewById(R.id.tv_confirm).isEnabled());

        click(create.findViewById(R.id.tv_confirm));
        // Creating finishes the form and opens the new circle's home.
        waitFor("created", create::isFinishing);
        CircleHomeActivity home = next(create);
        waitFor("circle home", () -> visibleTexts(home).contains("Moon Club " + n));

        // Filtering by the user's id returns exactly the one circle, with its name, text and one
        // picture.
        List<GroupBean> mine = HttpManager.INSTANCE.getApiService().groupList(0, 20, null, null, null, null, me.getId(), null, null, null)
                .blockingFirst().getData().getList();
        assertEquals(1, mine.size());
        assertEquals("Moon Club " + n, mine.get(0).getName());
        assertEquals("We trade the moon", mine.get(0).getInfo());
        assertEquals(1, mine.get(0).getPictures().size());
    }

    @Test
    public void memberWithoutRecordIsShownTheConditionsAndLeaves() throws Exception {
        fresh();
        String email = "cn" + System.nanoTime() + "@mail.example";
        register(email);
        payMembership(email, 1);
        reload(email);

        MainActivity main = circleTab();
        CircleCreateActivity create = openCreate(main);
        // Waits until the latest dialog exists and holds the second condition, so an earlier or
        // still missing dialog is not read.
        waitFor("conditions shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_2) != null);
        Dialog conditions = ShadowDialog.getLatestDialog();
        // Either condition of the service: its minimum of completed orders, or of total profit.
        assertEquals("1. " + String.format(create.getString(R.string.circle_create_option1), "10"),
                ((TextView) conditions.findViewById(R.id.tv_option_1)).getText().toString());
        assertEquals("2. " + String.format(create.getString(R.string.circle_create_option2), "100"),
                ((TextView) conditions.findViewById(R.id.tv_option_2)).getText().toString());
        // Confirming the conditions closes the create screen.
        conditions.findViewById(R.id.tv_confirm).performClick();
        assertTrue(create.isFinishing());
    }
}

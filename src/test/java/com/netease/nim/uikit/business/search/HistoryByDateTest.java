/*
 * Sends two texts around an image in a one-to-one session, then opens the session's media history
 * and its date picker. The media screen must group the single image under "this week". Tapping
 * today's cell in the first month of the picker must start a screen that lists the session's
 * messages in send order. Each screen is built from an intent by ImTestKit.open, as the system
 * would start it.
 */
package com.netease.nim.uikit.business.search;

import static net.gardavex.nim.ImTestKit.login;
import static net.gardavex.nim.ImTestKit.open;
import static net.gardavex.nim.ImTestKit.result;
import static net.gardavex.nim.ImTestKit.rows;
import static net.gardavex.nim.ImTestKit.send;
import static net.gardavex.nim.ImTestKit.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.R;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: a session's media grouped by period, and its history opened at a day picked in the calendar. */
@RunWith(AppTestRunner.class)
public class HistoryByDateTest {
    /**
     * Both screens open on the same one-to-one session with pal5, passed under the "account" and
     * "type" extras.
     */
    private static Intent of(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("account", "pal5").putExtra("type", SessionTypeEnum.P2P);
    }

    @Test
    public void mediaByPeriodAndMessagesFromPickedDay() throws Exception {
        login("own5");
        send("pal5", SessionTypeEnum.P2P, "morning");
        // The image file only has to exist with some content for createImageMessage to build the
        // message from it.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo5.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Sent through MsgService directly, because send builds only text messages; result waits
        // until the send completes.
        result(NIMClient.getService(MsgService.class).sendMessage(MessageBuilder.createImageMessage("pal5", SessionTypeEnum.P2P, photo), false));
        send("pal5", SessionTypeEnum.P2P, "evening");

        Activity media = open(of(MediaHistoryActivity.class));
        ListView groups = media.findViewById(R.id.lv_media);
        // All messages were sent just now, so "this week" is the only period group, and its grid
        // holds one entry for the single image.
        assertEquals(Arrays.asList(media.getString(R.string.this_week)), texts(groups, R.id.tv_title));
        assertEquals(1, ((GridView) rows(groups, R.id.nsgv_media).get(0).findViewById(R.id.nsgv_media)).getCount());

        Activity dates = open(of(SelectDateActivity.class));
        View month = rows(dates.findViewById(R.id.lv_select_date), R.id.nsgc_date).get(0);
        GridView days = month.findViewById(R.id.nsgc_date);
        // Today's day of month as text, for example "7", is matched against each cell's tv_day
        // text. The matching cell is clicked with its index as both position and id.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        for (int i = 0; i < days.getCount(); i++) {
            if (today.equals(texts(days, R.id.tv_day).get(i))) days.performItemClick(null, i, i);
        }

        // The tap starts the display screen; opening it from that intent passes along whatever
        // extras the picker put in it.
        Activity display = open(shadowOf(dates).getNextStartedActivity());
        RecyclerView list = display.findViewById(R.id.recycler_view);
        // With textId 0 each row yields its first TextView. The image message is shown by its file
        // name between the two texts.
        assertEquals(Arrays.asList("own5: morning", "own5: [image] photo5.png", "own5: evening"), texts(list, 0));
    }
}

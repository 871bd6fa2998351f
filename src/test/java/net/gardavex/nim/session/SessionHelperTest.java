/*
 * Drives a one-to-one chat end to end. Signed in as sam2, the test calls
 * SessionHelper.startP2PSession to open a chat with tom2 from the application context, then opens
 * the chat screen that was started, types into it and clicks send. It checks the result twice:
 * once in the SDK's recent contacts and once in the chat's message list.
 */
package net.gardavex.nim.session;

import static net.gardavex.nim.ImTestKit.all;
import static net.gardavex.nim.ImTestKit.login;
import static net.gardavex.nim.ImTestKit.open;
import static net.gardavex.nim.ImTestKit.result;
import static net.gardavex.nim.ImTestKit.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: open a one-to-one session and send a text. */
@RunWith(AppTestRunner.class)
public class SessionHelperTest {
    @Test
    public void openP2PSessionAndSendText() throws Exception {
        login("sam2");
        Application app = RuntimeEnvironment.getApplication();
        SessionHelper.startP2PSession(app, "tom2");
        Activity chat = open(shadowOf(app).getNextStartedActivity());

        // The text box and the send button are taken as the first EditText and the first
        // ImageButton in the list that all returns under the window's root view. A view of either
        // kind listed before them would be typed into or clicked instead.
        all(chat.getWindow().getDecorView(), EditText.class).get(0).setText("hello tom");
        all(chat.getWindow().getDecorView(), ImageButton.class).get(0).performClick();

        RecentContact recent = result(NIMClient.getService(MsgService.class).queryRecentContacts()).get(0);
        assertEquals("tom2", recent.getContactId());
        assertEquals("hello tom", recent.getContent());
        RecyclerView list = all(chat.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertEquals(Collections.singletonList("sam2: hello tom"), texts(list, 0));
    }
}

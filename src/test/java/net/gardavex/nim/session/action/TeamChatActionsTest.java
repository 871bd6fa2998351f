/*
 * Checks two of a team chat's input actions, each of which opens its own screen for a result. The
 * test creates a team, opens its chat and writes a file to external storage. For each action it
 * clicks the action's button with act, works the screen that opens, and passes that screen's
 * result back to the chat with back. Last it reads the team's stored messages and expects exactly
 * the file and the read-receipt text, in that order.
 */
package net.gardavex.nim.session.action;

import static net.gardavex.nim.ImTestKit.login;
import static net.gardavex.nim.ImTestKit.open;
import static net.gardavex.nim.ImTestKit.result;
import static net.gardavex.nim.ImTestKit.team;
import static net.gardavex.nim.ImTestKit.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.gardavex.nim.R;
import net.gardavex.nim.session.SessionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job: in a team chat, send a file (File action) and a message that asks for read receipts (Ack action). */
@RunWith(AppTestRunner.class)
public class TeamChatActionsTest {
    /** Clicks the chat's action button, lets the test work the screen it opens, and hands that screen's result back. */
    private static Activity act(Activity chat, int title) throws Exception {
        withText(chat.getWindow().getDecorView(), Button.class, chat.getString(title)).performClick();
        // The request is only peeked, not taken, so it stays queued until back removes it. For
        // that reason act and back must be called in pairs, one action at a time, or back would
        // answer the wrong request.
        return open(shadowOf(chat).peekNextStartedActivityForResult().intent);
    }

    private static void back(Activity chat, Activity screen) {
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        // receiveResult hands the screen's result code and Intent to the chat's onActivityResult,
        // paired with the request that act peeked.
        shadowOf(chat).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void sendFileAndAckMessage() throws Exception {
        login("own3");
        String teamId = team("Desk3", TeamTypeEnum.Normal, "mem3");
        Application app = RuntimeEnvironment.getApplication();
        SessionHelper.startTeamSession(app, teamId);
        Activity chat = open(shadowOf(app).getNextStartedActivity());
        // The file is written before the File action opens its browser. Its name, report3.txt, is
        // what the assertion on the attachment's display name checks.
        File file = new File(Environment.getExternalStorageDirectory(), "report3.txt");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("figures".getBytes());
        }

        Activity browser = act(chat, R.string.input_panel_file);
        ListView files = browser.findViewById(R.id.file_list);
        for (int i = 0; i < files.getCount(); i++) {
            // Each list item is compared with File.equals, so a row matches only if the browser
            // lists a File for the same path. With no match nothing is clicked.
            if (file.equals(files.getItemAtPosition(i))) files.performItemClick(null, i, i);
        }
        back(chat, browser);

        Activity ack = act(chat, R.string.input_panel_ack_msg);
        ((EditText) ack.findViewById(R.id.et_content)).setText("read by noon");
        ack.findViewById(R.id.tv_right).performClick();
        back(chat, ack);

        IMMessage anchor = MessageBuilder.createEmptyMessage(teamId, SessionTypeEnum.Team, 0);
        List<IMMessage> sent = result(NIMClient.getService(MsgService.class).queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, 10, true));
        assertEquals(2, sent.size());
        assertEquals(MsgTypeEnum.file, sent.get(0).getMsgType());
        assertEquals("report3.txt", ((FileAttachment) sent.get(0).getAttachment()).getDisplayName());
        assertEquals("read by noon", sent.get(1).getContent());
        assertTrue(sent.get(1).needMsgAck());
    }
}

/*
 * Sends three P2P messages to the signed-in user, two from one IM account and then one from
 * another. It then opens the main screen's chat tab and checks the session list: newest session
 * first, each row with its last message and unread count, and the tab badge with the total.
 */
package com.elmevex.royalq.home;

import static net.gardavex.nim.ImTestKit.login;
import static net.gardavex.nim.ImTestKit.send;
import static net.gardavex.nim.ImTestKit.texts;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the chat tab of the main screen lists the recent sessions, newest first, with their unread counts. */
@RunWith(AppTestRunner.class)
public class ChatTabTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void listsRecentSessionsWithUnreadCounts() throws Exception {
        AppTestKit.freshInstall();
        // The signed-in account's IM user name is the one the messages are sent to.
        String me = AppTestKit.signIn().getIm_username();
        // Each login switches the IM sender, so the messages that follow come from that account.
        login("ann9");
        send(me, SessionTypeEnum.P2P, "hello");
        send(me, SessionTypeEnum.P2P, "are you there?");
        Thread.sleep(5); // the IM stand-in stamps messages with the real time
        login("bob9");
        send(me, SessionTypeEnum.P2P, "lunch?");
        // Logs back in as the receiver before the main screen opens.
        login(me);

        MainActivity main = AppTestKit.open(MainActivity.class);
        main.findViewById(R.id.ll_chat).performClick();
        // Gives the chat fragment time to load its sessions.
        AppTestKit.pass(1000);
        ViewGroup list = main.getSupportFragmentManager().findFragmentByTag("ChatFragment").requireView().findViewById(R.id.recycler_view);
        // The later sender's session comes first, each row showing its last message.
        assertEquals(Arrays.asList("lunch?", "are you there?"), texts(list, R.id.tv_content));
        assertEquals(Arrays.asList("1", "2"), texts(list, R.id.tv_unread));
        // The badge shows the total of the two unread counts, 1 plus 2.
        assertEquals("3", ((TextView) main.findViewById(R.id.unread_msg)).getText().toString());
    }
}

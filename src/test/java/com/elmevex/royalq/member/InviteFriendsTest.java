package com.elmevex.royalq.member;

import static com.elmevex.royalq.member.MemberKit.nickname;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.activity.WebActivity;

import io.dcloud.component.common.utils.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/**
 * Job: inviting friends. The mine tab's share entry opens the invite page (a web page of the
 * operator's, given the user's session); a member's main screen keeps the invite code, with which
 * a friend signs up into the member's team.
 */
@RunWith(AppTestRunner.class)
public class InviteFriendsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void theInvitePageGetsTheSessionAndAFriendJoinsByTheCode() throws Exception {
        String host = MemberKit.newMember("host");
        AppTestKit.payMembership(host, 1); // once a member, the main screen fetches the code
        WebActivity web = MemberKit.fromMine(R.id.rl_share);
        String url = shadowOf((WebView) ((FrameLayout) web.findViewById(R.id.web_frame)).getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://ssr.app.example/personalcenterPage/invitecode?lang="));
        assertTrue(url, url.endsWith("&token=" + UserInfo.Companion.getInstance().getToken()));

        AppTestKit.waitFor("the invite code", () -> !String.valueOf(UserInfo.Companion.getInstance().getInviteCode()).matches("null|"));
        String code = UserInfo.Companion.getInstance().getInviteCode();
        assertEquals(UserInfo.Companion.getInstance().getUserBean().getInvite_code(), code);
        String friend = MemberKit.register("friend", code);
        assertEquals(nickname(host), MemberKit.signInAs(friend).getInvite_nickname());
    }
}

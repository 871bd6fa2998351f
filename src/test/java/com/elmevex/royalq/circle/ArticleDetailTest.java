/*
 * Drives the article detail screens against the server started once for the class, first as a
 * member and then as the circle's owner. Each test first calls fresh and circleWithArticles with
 * System.nanoTime, so every run gets its own owner, member and circle name on the shared server.
 * Actions go through views and shown sheets. Outcomes are checked both on screen and through the
 * API, where article reads the stored likes, comments and highlight.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.CircleArticleBean;
import com.elmevex.royalq.module.CommentBean;

import io.dcloud.component.common.utils.UserBean;

import java.util.List;

import net.gardavex.nim.ImTestKit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An article's detail opened from its circle: comments, likes, report, forward and blacklist by a member; highlight by the owner. */
@RunWith(AppTestRunner.class)
public class ArticleDetailTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /**
     * Set by circleWithArticles and read by the test that called it and by article; each test sets
     * them again before use.
     */
    private static String owner, member, gid;
    private static UserBean ownerBean, memberBean;

    /** An owner's circle with two articles, and a paid member in it, signed in. */
    private static void circleWithArticles(long n) throws Exception {
        // Both addresses carry n, and the tests rebuild the circle name from it.
        owner = "do" + n + "@mail.example";
        member = "dm" + n + "@mail.example";
        register(owner);
        tradeRecord(owner);
        ownerBean = reload(owner);
        // The owner is set up and reloaded before the circle and both articles are made. The
        // member is set up afterwards, which leaves the member as the account the tests start
        // from.
        gid = circle("Chart Room " + n, false, 0);
        publish(gid, "BTC breaks out");
        publish(gid, "ETH holds");
        register(member);
        payMembership(member, 1);
        memberBean = reload(member);
        join(gid);
    }

    private static CircleHomeActivity openCircle(String name) {
        MainActivity main = circleTab();
        click(row(tabView(main), name));
        CircleHomeActivity home = next(main);
        // Waits for "ETH holds", the second article published in circleWithArticles, to appear in
        // the list.
        waitFor("articles", () -> visibleTexts(ImTestKit.laidOut(home.findViewById(R.id.recycler_view))).contains("ETH holds"));
        return home;
    }

    /**
     * Reads the first 20 articles of the circle from the API, so it sees server state, and fails
     * the test when the content is absent.
     */
    private static CircleArticleBean article(String content) {
        for (CircleArticleBean a : HttpManager.INSTANCE.getApiService().articleList(0, 20, gid, null).blockingFirst().getData().getList()) {
            if (a.getContent().equals(content)) return a;
        }
        throw new AssertionError("no article " + content);
    }

    @Test
    public void memberCommentsLikesReportsAndForwards() throws Exception {
        fresh();
        circleWithArticles(System.nanoTime());
        CircleHomeActivity home = openCircle("Chart Room " + owner.substring(2, owner.indexOf('@')));
        click(row(home.findViewById(R.id.recycler_view), "BTC breaks out"));
        ArticleDetailActivity detail = next(home);
        waitFor("article", () -> visibleTexts(detail).contains("BTC breaks out"));

        click(detail.findViewById(R.id.tv_comment));
        Dialog composer = ShadowDialog.getLatestDialog();
        // The send button stays disabled while the text is blank.
        assertFalse("blank comment", composer.findViewById(R.id.tv_send).isEnabled());
        ((EditText) composer.findViewById(R.id.edt_content)).setText("Nice call");
        click(composer.findViewById(R.id.tv_send));
        waitFor("comment listed", () -> visibleTexts(detail).contains("Nice call"));
        // Checks that the server holds exactly that one comment on the article.
        List<CommentBean> comments = HttpManager.INSTANCE.getApiService().articleComment(0, 20, article("BTC breaks out").getId(), null)
                .blockingFirst().getData().getList();
        assertEquals(1, comments.size());
        assertEquals("Nice call", comments.get(0).getContent());

        // The like in the bar under the article (each comment row has a like of its own).
        TextView like = ((android.view.View) detail.findViewById(R.id.tv_comment_edit).getParent()).findViewById(R.id.tv_zan);
        click(like);
        // Waits for the counter to read "1", then confirms the like on the server.
        waitFor("liked", () -> "1".equals(like.getText().toString()));
        assertTrue(article("BTC breaks out").toString(), article("BTC breaks out").getLiked());
        assertEquals(1, article("BTC breaks out").getLikeNum());

        // A reader is offered share, blacklist and report.
        click(detail.findViewById(R.id.iv_circle_action));
        sheetItem(detail.getString(R.string.complaint));
        CircleComplaintActivity report = next(detail);
        // Confirm stays disabled until a reason is chosen; the first reason in the grid is then
        // picked.
        assertFalse("no reason chosen", report.findViewById(R.id.tv_confirm).isEnabled());
        GridView reasons = ImTestKit.laidOut(report.findViewById(R.id.gv_reason));
        reasons.performItemClick(reasons.getChildAt(0), 0, 0);
        click(report.findViewById(R.id.tv_confirm));
        // Reporting finishes the activity and shows the reported toast.
        waitFor("reported", report::isFinishing);
        assertEquals(report.getString(R.string.reported), ShadowToast.getTextOfLatestToast());

        click(detail.findViewById(R.id.iv_circle_action));
        sheetItem(detail.getString(R.string.share));
        ArticleShareActivity share = next(detail);
        waitFor("article to forward", () -> visibleTexts(share).contains("BTC breaks out"));
        // The forward screen names the source circle, with the from text before its name.
        assertTrue(visibleTexts(share).toString(), visibleTexts(share).contains(share.getString(R.string.from) + " Chart Room " + owner.substring(2, owner.indexOf('@'))));

        // Forwarded as a picture to a chat: the contact picked in the recent-contact selector, then confirmed.
        ImTestKit.login(memberBean.getIm_username());
        // Forwarding starts the contact selector. Its result is delivered by hand with the owner's
        // IM account and a P2P session type, and the confirm dialog is then accepted.
        click(share.findViewById(R.id.tv_forward));
        android.content.Intent choose = org.robolectric.Shadows.shadowOf(share).getNextStartedActivity();
        java.util.ArrayList<String> to = new java.util.ArrayList<>(java.util.Collections.singletonList(ownerBean.getIm_username()));
        org.robolectric.Shadows.shadowOf(share).receiveResult(choose, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putStringArrayListExtra("RESULT_DATA", to).putExtra("RESULT_TYPE", com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P));
        click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor("forwarded", () -> share.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
        // Reads the newest messages of the P2P session with the owner and expects exactly one, an
        // image.
        List<com.netease.nimlib.sdk.msg.model.IMMessage> chat = ImTestKit.result(com.netease.nimlib.sdk.NIMClient.getService(com.netease.nimlib.sdk.msg.MsgService.class)
                .queryMessageListEx(com.netease.nimlib.sdk.msg.MessageBuilder.createEmptyMessage(ownerBean.getIm_username(),
                        com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P, 0), com.netease.nimlib.sdk.msg.model.QueryDirectionEnum.QUERY_NEW, 10, true));
        assertEquals(1, chat.size());
        assertEquals(com.netease.nimlib.sdk.msg.constant.MsgTypeEnum.image, chat.get(0).getMsgType());
    }

    @Test
    public void blacklistedArticleLeavesTheListAndOwnerHighlights() throws Exception {
        fresh();
        circleWithArticles(System.nanoTime());
        String name = "Chart Room " + owner.substring(2, owner.indexOf('@'));
        CircleHomeActivity home = openCircle(name);
        click(row(home.findViewById(R.id.recycler_view), "BTC breaks out"));
        ArticleDetailActivity detail = next(home);
        waitFor("article", () -> visibleTexts(detail).contains("BTC breaks out"));
        click(detail.findViewById(R.id.iv_circle_action));
        sheetItem(detail.getString(R.string.blacklist));
        // Blacklisting closes the detail at once, with no wait; pass(500) then gives the circle
        // list time to reload.
        assertTrue("detail closed", detail.isFinishing());
        pass(500);
        List<String> left = visibleTexts(ImTestKit.laidOut(home.findViewById(R.id.recycler_view)));
        assertFalse(left.toString(), left.contains("BTC breaks out"));
        assertTrue(left.toString(), left.contains("ETH holds"));

        // The owner marks an article as featured from the circle's list.
        use(ownerBean, owner);
        CircleHomeActivity ownerHome = openCircle(name);
        // Taps the action icon found inside the "ETH holds" row of the owner's list.
        click(row(ownerHome.findViewById(R.id.recycler_view), "ETH holds").findViewById(R.id.iv_circle_action));
        sheetItem(ownerHome.getString(R.string.essence_set));
        waitFor("featured", () -> article("ETH holds").getHighlight());
        // Only the chosen article becomes featured.
        assertFalse("one featured", article("BTC breaks out").getHighlight());
    }
}

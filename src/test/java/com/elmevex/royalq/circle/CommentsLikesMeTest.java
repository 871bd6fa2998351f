/*
 * Checks that a post's author can reach comments and likes left by others from the service
 * accounts' chat notices. An owner creates a circle with two articles. A reader with a paid
 * membership joins, comments on each article and likes the first one through the API. With the
 * owner signed back in, tapNotice hands the main screen a notice from the "comment" account and
 * then from the "like" account. Each notice must open the matching screen and show what the reader
 * wrote or liked.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.CircleArticleBean;
import com.google.gson.JsonObject;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import io.dcloud.component.common.utils.UserBean;
import io.dcloud.component.common.utils.UserInfo;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** The author taps the notices of the comment and like service accounts and sees what others said and liked. */
@RunWith(AppTestRunner.class)
public class CommentsLikesMeTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /** The main screen handed a tapped chat notice from the service account, as the system hands it. */
    private static Activity tapNotice(MainActivity main, String account) throws Exception {
        // A P2P text message from the IM account that the app maps to the given service name,
        // placed under the IM SDK's notification extra key.
        Intent notice = new Intent(app(), MainActivity.class).putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT",
                MessageBuilder.createTextMessage(UserInfo.Companion.getInstance().getImAccount(account), SessionTypeEnum.P2P, "new"));
        // onNewIntent is protected on Activity, so reflection calls it on the running main screen,
        // as happens when a notice is tapped while that screen is already open.
        java.lang.reflect.Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(main, notice);
        // The result is whichever screen the main screen started in answer to the notice.
        return next(main);
    }

    @Test
    public void authorSeesCommentsAndLikesOnTheirArticles() throws Exception {
        fresh();
        long n = System.nanoTime();
        String owner = "mo" + n + "@mail.example", reader = "mr" + n + "@mail.example";
        UserBean ownerBean = register(owner);
        tradeRecord(owner);
        ownerBean = reload(owner);
        String gid = circle("Notes " + n, false, 0);
        publish(gid, "Buy the dip");
        publish(gid, "Sell the rip");
        register(reader);
        // The reader's membership is paid and reloaded before joining and commenting, so the
        // signed-in user carries it.
        payMembership(reader, 1);
        reload(reader);
        join(gid);
        // The article list gives the newest article first, which sets the order in which the
        // comments below are made.
        List<CircleArticleBean> articles = HttpManager.INSTANCE.getApiService().articleList(0, 20, gid, null).blockingFirst().getData().getList();
        for (CircleArticleBean a : articles) {
            JsonObject comment = new JsonObject();
            comment.addProperty("aid", Long.parseLong(a.getId()));
            comment.addProperty("content", "Re: " + a.getContent());
            HttpManager.INSTANCE.getApiService().addComment(comment).blockingFirst();
            // A short pause between comments keeps their creation times apart, so newest-first
            // order is well defined.
            Thread.sleep(5);
        }
        JsonObject like = new JsonObject();
        like.addProperty("aid", Long.parseLong(articles.get(0).getId()));
        // Both aid and id carry the first article's id, with type "article" marking the like as
        // being on the article itself.
        like.addProperty("id", Long.parseLong(articles.get(0).getId()));
        like.addProperty("type", "article");
        HttpManager.INSTANCE.getApiService().contentLike(like).blockingFirst();

        // The owner is signed in again without a fresh login, replacing the reader.
        use(ownerBean, owner);
        MainActivity main = open(MainActivity.class);
        Activity comments = tapNotice(main, "comment");
        assertTrue(comments instanceof CommentMeActivity);
        waitFor("comments", () -> visibleTexts(comments).contains("Re: Buy the dip"));
        List<String> shown = visibleTexts(comments);
        // Newest first (the list holds the newest article first, so its comment was made first), each under the article it answers.
        assertTrue(shown.toString(), shown.indexOf("Re: Buy the dip") < shown.indexOf("Re: Sell the rip"));
        // Each comment is shown under its article, written as "#circle name# content".
        assertTrue(shown.toString(), shown.contains("#Notes " + n + "# Buy the dip"));

        Activity likes = tapNotice(main, "like");
        assertTrue(likes instanceof ZanMeActivity);
        String readerName = reader.substring(0, reader.indexOf('@'));
        waitFor("likes", () -> visibleTexts(likes).contains(readerName));
        // The reader appears exactly once, matching the single like, not once for each comment.
        assertEquals(1, java.util.Collections.frequency(visibleTexts(likes), readerName));
    }
}

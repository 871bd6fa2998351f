/*
 * Checks publishing rights and article pictures against the server started once for the class. The
 * first test gives an owner two circles that differ only in the last argument of circle and joins
 * a member to both. It expects the publish button only in the first, publishes with a picture
 * through the screens and reads the result through the API. The second test uploads pictures and
 * publishes through the API, then checks the feed and the picture browser on screen.
 */
package com.elmevex.royalq.circle;

import static com.elmevex.royalq.AppTestKit.*;
import static com.elmevex.royalq.circle.CircleKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.CircleArticleBean;

import java.util.List;

import net.gardavex.nim.ImTestKit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A member publishes an article with a picture where the circle lets members publish, and finds no publish button where it does not. */
@RunWith(AppTestRunner.class)
public class ArticlePublishTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    @Test
    public void memberPublishesArticleWithPictureWhereAllowed() throws Exception {
        fresh();
        // n keeps accounts and circle names apart from other runs on the same server.
        long n = System.nanoTime();
        String owner = "po" + n + "@mail.example", member = "pm" + n + "@mail.example";
        register(owner);
        tradeRecord(owner);
        String open = circle("Everyone Posts " + n, false, 2);
        String closed = circle("Owner Posts " + n, false, 0);
        register(member);
        payMembership(member, 1);
        reload(member);
        join(open);
        join(closed);

        // Where only the owner publishes, a member has no publish button.
        CircleHomeActivity ownerOnly = openCircle("Owner Posts " + n);
        // The button's visibility is set after a role check, so the test waits for GONE rather
        // than asserting it at once.
        waitFor("role checked", () -> ownerOnly.findViewById(R.id.iv_publish_article).getVisibility() == View.GONE);

        CircleHomeActivity home = openCircle("Everyone Posts " + n);
        waitFor("role checked", () -> home.findViewById(R.id.iv_publish_article).getVisibility() == View.VISIBLE);
        click(home.findViewById(R.id.iv_publish_article));
        ArticlePublishActivity publish = next(home);
        assertFalse("nothing to publish yet", publish.findViewById(R.id.tv_confirm).isEnabled());

        // Tapping the first grid cell starts a picker. After pass(300), the started intent is
        // answered with pictureUri as if a picture had been chosen.
        GridView pictures = ImTestKit.laidOut(publish.findViewById(R.id.gv_image));
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        pass(300);
        Intent pick = shadowOf(publish).getNextStartedActivity();
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureUri()));
        // The image list can still be null before the result is handled, hence the null check.
        waitFor("picture added", () -> publish.getMImageList() != null && publish.getMImageList().size() == 1);
        ((EditText) publish.findViewById(R.id.edt_content)).setText("BTC holds the line");
        click(publish.findViewById(R.id.tv_confirm));
        waitFor("published", publish::isFinishing);
        assertEquals(publish.getString(R.string.publish_article_success), ShadowToast.getTextOfLatestToast());

        // The open circle holds exactly the new article, with its text and one picture.
        List<CircleArticleBean> articles = HttpManager.INSTANCE.getApiService().articleList(0, 20, open, null).blockingFirst().getData().getList();
        assertEquals(1, articles.size());
        assertEquals("BTC holds the line", articles.get(0).getContent());
        assertEquals(1, articles.get(0).getPictures().size());
    }

    /** An article's pictures in the circle's feed open large in the picture browser, at the one tapped. */
    @Test
    public void feedPicturesOpenLargeAtTheTappedOne() throws Exception {
        fresh();
        long n = System.nanoTime();
        String owner = "go" + n + "@mail.example";
        register(owner);
        tradeRecord(owner);
        String gid = circle("Gallery " + n, false, 0);
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each upload returns an image_id; the ids are kept in order and passed to
            // articlePublish.
            ids.add(com.elmevex.royalq.login.api.MemberHttpManager.INSTANCE.getApiService().imageUp(okhttp3.MultipartBody.Part.createFormData("file", "p.jpg",
                    okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/*"), picture()))).blockingFirst().get("image_id").getAsLong());
        }
        HttpManager.INSTANCE.getApiService().articlePublish(new com.elmevex.royalq.module.ArticlePublishRequest(
                Long.parseLong(gid), "", "Two charts", ids, "free")).blockingFirst();

        CircleHomeActivity home = openCircle("Gallery " + n);
        waitFor("article shown", () -> visibleTexts(ImTestKit.laidOut(home.getWindow().getDecorView())).contains("Two charts"));
        GridView grid = ImTestKit.laidOut(home.getWindow().getDecorView()).findViewById(R.id.gv_picture);
        assertEquals(2, grid.getAdapter().getCount());
        // Taps the second picture, at position 1.
        grid.performItemClick(ImTestKit.laidOut(grid).getChildAt(1), 1, 1);
        Activity browser = next(home);
        // For the second of two pictures the counter reads "2/2". The browser's image list holds,
        // at index 1, the address ending in the second uploaded id.
        assertTrue(visibleTexts(browser).toString(), visibleTexts(browser).contains("2/2"));
        assertEquals("https://api.circle.example/sso/image/" + ids.get(1),
                browser.getIntent().getStringArrayListExtra("mn_images").get(1));
    }
}

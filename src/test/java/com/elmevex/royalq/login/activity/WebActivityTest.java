/*
 * Tests two ways into WebActivity. tapLink converts a link's text offset into view coordinates
 * through the TextView's Layout and sends a lift event to the view's movement method. page()
 * reaches the WebView that the activity places first inside web_frame. script() calls a
 * no-argument method of the JavaScript interface registered as "jsi" through reflection, the way
 * page script would, and then idles. The second test keeps one member page open across a payment
 * and a new sign-in, and presses its renew action twice.
 */
package com.elmevex.royalq.login.activity;

import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.dialog.ActivateDialog;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: web pages: the login screen's agreement links, and a member page's calls into the app. */
@RunWith(AppTestRunner.class)
public class WebActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Before
    public void freshInstall() {
        AppTestKit.freshInstall();
    }

    /** A finger lifted on the link that reads label. */
    private static void tapLink(TextView text, String label) {
        Spannable spans = (Spannable) text.getText();
        // The +1 puts the point inside the label's first character instead of on its left edge; a
        // missing label gives index -1 + 1 = 0, a tap on the text's first character.
        int at = spans.toString().indexOf(label) + 1;
        Layout layout = text.getLayout();
        float x = layout.getPrimaryHorizontal(at) + text.getTotalPaddingLeft();
        // One pixel below the line top keeps y inside the line; the total paddings turn layout
        // coordinates into view coordinates.
        float y = layout.getLineTop(layout.getLineForOffset(at)) + 1 + text.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // Only the lift (ACTION_UP) is sent, with down and event time equal; the test relies on
        // the movement method acting on that one event.
        text.getMovementMethod().onTouchEvent(text, spans, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static WebView page(WebActivity web) {
        // Relies on the WebView being child 0 of web_frame; any other child there fails the cast.
        return (WebView) ((FrameLayout) web.findViewById(R.id.web_frame)).getChildAt(0);
    }

    /** What the page's script calls on the app (window.jsi.name()). */
    private static void script(WebActivity web, String name) throws Exception {
        Object jsi = shadowOf(page(web)).getJavascriptInterface("jsi");
        // getMethod finds only public methods with no parameters; an unknown name throws
        // NoSuchMethodException.
        Method call = jsi.getClass().getMethod(name);
        call.invoke(jsi);
        // Lets work posted by the interface call, such as a dialog, run before the test looks for
        // it.
        AppTestKit.idle();
    }

    @Test
    public void theLoginAgreementOpensInTheApp() {
        LoginActivity login = open(LoginActivity.class);
        TextView protocol = login.findViewById(R.id.tv_protocol);
        // The agreement text must carry exactly two link spans.
        assertEquals(2, ((Spannable) protocol.getText()).getSpans(0, protocol.length(), URLSpan.class).length);
        tapLink(protocol, "Privacy Policy");
        WebActivity web = next(login);
        // startsWith allows anything the app appends after the article path.
        assertTrue(shadowOf(page(web)).getLastLoadedUrl().startsWith("https://news.app.example/#/articles/370"));
        // The title bar shows the host of the loaded URL.
        assertEquals("news.app.example", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aMemberPageRenewsAndActivationStaysRefused() throws Exception {
        String email = "lee.web@mail.example";
        LoginKit.newUser(email, "first1");
        // With EXTRA_TOKEN true, the loaded URL is expected to carry a token query parameter.
        WebActivity web = open(new android.content.Intent(AppTestKit.app(), WebActivity.class)
                .putExtra(WebActivity.EXTRA_URL, "https://ssr.app.example/personalcenterPage/vipCenter").putExtra(WebActivity.EXTRA_TOKEN, true));
        assertTrue(shadowOf(page(web)).getLastLoadedUrl().contains("&token="));

        // not a member: the page's renew button asks for the activation, which the stand-in refuses
        script(web, "update");
        // For a user who is not a member, update() opens an ActivateDialog.
        ActivateDialog activate = (ActivateDialog) ShadowDialog.getLatestDialog();
        LoginKit.tap(activate.findViewById(R.id.tv_confirm));
        // Confirming before the agreement box is ticked gives plz_agree_agreement.
        assertEquals(web.getString(R.string.plz_agree_agreement), ShadowToast.getTextOfLatestToast());
        ((CheckBox) activate.findViewById(R.id.cb_protocol)).setChecked(true);
        LoginKit.tap(activate.findViewById(R.id.tv_confirm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the activation refused", () -> "This activation code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the membership level read from the API is still 0.
        assertEquals(0, HttpManager.INSTANCE.getApiService().getActivate().blockingFirst().getData().getLevel());

        // a member paid for outside the app: the same button turns automatic renewal on
        AppTestKit.payMembership(email, 1);
        // Signing in again after the payment lets the app see the new membership level.
        LoginKit.signIn(email, "first1");
        script(web, "update");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the API until automatic renewal reads true.
        waitFor("renewal on", () -> HttpManager.INSTANCE.getApiService().getActivate().blockingFirst().getData().getAutoRenew());
    }
}

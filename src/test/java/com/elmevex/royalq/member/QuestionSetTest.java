/*
 * A Robolectric test in which a newly registered user sets three security questions from the
 * security center, against a server started once for the class. Each question is chosen from a
 * drop-down window. Confirming while the second question is unpicked is refused with a toast, and
 * the final confirm needs a mailed code on a VerifyActivity. Afterwards the server must hold three
 * answered questions and report the user as question-verified. The drop-down's list is found by
 * reading the window manager's list of views through reflection and then searching it for a
 * RecyclerView.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.tap;
import static com.elmevex.royalq.member.AccountKit.text;
import static com.elmevex.royalq.member.AccountKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Job: a new user sets the security questions from the security center, with the mailed code. */
@RunWith(AppTestRunner.class)
public class QuestionSetTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The newest window the app added (a drop-down list), as the window manager holds it. */
    @SuppressWarnings("unchecked")
    private static View newestWindow() throws Exception {
        // WindowManagerGlobal and its mViews field are hidden, so both are reached by reflection;
        // mViews lists the root views in the order they were added, so the last one is the newest
        // window.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = (List<View>) views.get(global);
        return all.get(all.size() - 1);
    }

    private static RecyclerView list(View root) {
        // A depth-first search that returns the first RecyclerView it finds, or null when there is
        // none.
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the question's drop-down and picks its first question still free. */
    private static void pick(QuestionSetActivity set, int question) throws Exception {
        click(set, question);
        // idle lets the drop-down window appear before it is looked up.
        AppTestKit.idle();
        // The first row is always picked, so each question must be free for the ones before it to
        // differ.
        click(list(newestWindow()).findViewHolderForAdapterPosition(0).itemView);
    }

    @Test
    public void questionsAreSetWithTheMailedCode() throws Exception {
        AccountKit.fresh();
        String email = "quinn.questions@example.com";
        AccountKit.register(email, 62);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.ll_mine);
        SafetyActivity safety = tap(main, R.id.rl_security_center);
        assertEquals(View.VISIBLE, safety.findViewById(R.id.ll_question_safe).getVisibility());
        QuestionSafeActivity intro = tap(safety, R.id.ll_question_safe);
        QuestionSetActivity set = tap(intro, R.id.tv_confirm);
        // The screen is given time before its drop-downs are opened: AppTestKit.pass steps around
        // a real 1.5-second sleep.
        AppTestKit.pass(1000);
        Thread.sleep(1500);
        AppTestKit.pass(100);

        pick(set, R.id.tv_question_1);
        type(set, R.id.edt_answer_1, "Harbour");
        type(set, R.id.edt_answer_2, "Noodles");
        type(set, R.id.edt_answer_3, "Medan");
        click(set, R.id.tv_confirm); // the second question not yet picked
        assertEquals(set.getString(R.string.plz_question), ShadowToast.getTextOfLatestToast());
        pick(set, R.id.tv_question_2);
        pick(set, R.id.tv_question_3);
        // Picking the first free row for each drop-down must give different questions.
        assertFalse(text(set, R.id.tv_question_1).equals(text(set, R.id.tv_question_2)));

        VerifyActivity verify = tap(set, R.id.tv_confirm);
        type(verify, R.id.edt_email_code, AppTestKit.mailedCode(email, () -> click(verify, R.id.tv_send_email_code)));
        click(verify, R.id.tv_confirm);
        waitFor("the questions set", verify::isFinishing);
        assertTrue(set.isFinishing());

        // The problems object must have one entry per question, and it must include the text of
        // the third question as shown.
        JsonObject mine = MemberHttpManager.INSTANCE.getApiService().getUserProblems().blockingFirst().getAsJsonObject("data").getAsJsonObject("problems");
        assertEquals(3, mine.size());
        assertTrue(mine.toString().contains(text(set, R.id.tv_question_3)));
        assertTrue(MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().is_verify_question());
    }
}

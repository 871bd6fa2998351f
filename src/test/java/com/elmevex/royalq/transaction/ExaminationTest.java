/*
 * Drives a fresh, signed-in app from the mine tab through the professional-mode dialog, with its
 * agreement checked, into the examination, and answers all three questions. The first answer is
 * wrong at first, so confirm must stay hidden until it is corrected. The test then confirms, waits
 * for the screen to finish and reads the kept result back from the server's user info.
 */
package com.elmevex.royalq.transaction;

import static com.elmevex.royalq.transaction.TradeKit.tap;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job: the examination before the professional mode, from the mine tab: confirm shows only once every answer is right, and the stand-in keeps the result. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: all three questions laid out at once
public class ExaminationTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /**
     * Taps option number option (zero-based) in the answer list of question number question, both
     * found by child position, so every row must be laid out, hence the tall screen.
     */
    private static void choose(ExaminationActivity exam, int question, int option) throws InterruptedException {
        ViewGroup questions = exam.findViewById(R.id.recycler_view);
        ViewGroup options = questions.getChildAt(question).findViewById(R.id.recycler_answer);
        tap(options.getChildAt(option));
        AppTestKit.pass(500);
    }

    @Test
    public void rightAnswersOpenTheProfessionalMode() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        MainActivity main = AppTestKit.open(MainActivity.class);
        // Clicked directly rather than through tap, so no pause comes first; the two-second pass
        // lets the mine tab load before its button is looked up.
        main.findViewById(com.royalq.royalq.R.id.ll_mine).performClick();
        AppTestKit.pass(2000);
        tap(main.findViewById(R.id.iv_open_pro));
        android.app.Dialog profession = ShadowDialog.getLatestDialog();
        ((CheckBox) profession.findViewById(R.id.cb_agreement)).setChecked(true);
        tap(profession.findViewById(R.id.tv_start_now));
        ExaminationActivity exam = AppTestKit.next(main);

        choose(exam, 0, 0); // sells everything: wrong
        choose(exam, 1, 2);
        choose(exam, 2, 1);
        // All three questions have an answer, yet confirm stays gone because the first is wrong.
        assertEquals(View.GONE, exam.findViewById(R.id.tv_confirm).getVisibility());
        choose(exam, 0, 1);
        assertEquals(View.VISIBLE, exam.findViewById(R.id.tv_confirm).getVisibility());
        tap(exam.findViewById(R.id.tv_confirm));
        AppTestKit.waitFor("the result kept", exam::isFinishing);
        // Read from the server, not the app, so both flags show what was stored.
        java.util.Map<String, Object> info = MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData().getProps().getInfo();
        assertEquals("1", info.get("hasEvaluation"));
        assertEquals("1", info.get("usePro"));
    }
}

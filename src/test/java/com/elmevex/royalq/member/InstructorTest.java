/*
 * Drives the instructor feature with teams built per test. members resets the app, signs in the
 * default test account and registers one member per name under that account's invite code.
 * makeInstructor pays level-2 membership for a member, signs in as it, applies through the API and
 * returns its user id. Tests switch identity with signInAs, which resets the app each time, so
 * every screen is reached fresh from the home tab. Results are checked on screen and through the
 * API.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.member.MemberKit.nickname;
import static com.elmevex.royalq.member.MemberKit.register;
import static com.elmevex.royalq.member.MemberKit.signInAs;
import static com.elmevex.royalq.member.MemberKit.tap;
import static com.elmevex.royalq.member.MemberKit.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.ApiService;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.module.InstructorComment;
import com.google.gson.JsonObject;

import io.dcloud.component.common.utils.UserInfo;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: instructors applied for, listed, joined from their home and commented on; an instructor's students, comments and rewards. */
@RunWith(AppTestRunner.class)
public class InstructorTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    private static ApiService api() {
        // Looked up on each call instead of being held in a field.
        return HttpManager.INSTANCE.getApiService();
    }

    /** Members of the stand-in's account's team, the first ones made instructors (membership level 2, then applied). */
    private static String[] members(String... names) throws Exception {
        // Clears app state and the HTTP cache first. register reads the signed-in user's invite
        // code, so the sign-in must come before it.
        MemberKit.freshInstall();
        AppTestKit.signIn();
        String[] emails = new String[names.length];
        // Emails come back in the order of the names, so index 0 is the one tests usually make an
        // instructor.
        for (int i = 0; i < names.length; i++) emails[i] = register(names[i]);
        return emails;
    }

    private static String makeInstructor(String email) throws Exception {
        // Level 2 comes before the apply call; applyingNeedsLevelTwo shows that level 1 leaves the
        // apply button disabled.
        AppTestKit.payMembership(email, 2);
        signInAs(email);
        JsonObject apply = new JsonObject();
        // The apply body carries only the language the app holds for the user.
        apply.addProperty("lang", UserInfo.Companion.getInstance().getUserLanguage());
        api().instructorApply(apply).blockingFirst();
        // The id signInAs stored for this member. Other tests use it to join the instructor and to
        // filter lists.
        return UserInfo.Companion.getInstance().getUserBean().getId();
    }

    @Test
    public void applyingNeedsLevelTwo() throws Exception {
        String me = members("coach")[0];
        // Level 1 only, so the apply screen shows conditions_not_met on a disabled confirm button.
        AppTestKit.payMembership(me, 1);
        signInAs(me);
        InstructorActivity list = MemberKit.fromHome(R.string.instructor);
        // Laid out so the list binds the apply row before it is tapped.
        MemberKit.laidOut(list);
        tap(list, R.id.layout_instructor_apply);
        InstructorApplyActivity apply = AppTestKit.next(list);
        assertFalse(apply.findViewById(R.id.tv_confirm).isEnabled());
        assertEquals(apply.getString(R.string.conditions_not_met), ((TextView) apply.findViewById(R.id.tv_confirm)).getText().toString());

        AppTestKit.payMembership(me, 2);
        // Signs in again after the level-2 payment so the app holds the upgraded membership. The
        // returned id filters the instructor list below.
        String id = signInAs(me).getId();
        list = MemberKit.fromHome(R.string.instructor);
        MemberKit.laidOut(list);
        tap(list, R.id.layout_instructor_apply);
        apply = AppTestKit.next(list);
        tap(apply, R.id.tv_confirm);
        // An effectively final copy so the lambda can refer to it.
        InstructorApplyActivity applied = apply;
        AppTestKit.waitFor("the application", applied::isFinishing);
        // A successful application starts the new instructor's personal page from the apply
        // screen.
        assertTrue(AppTestKit.next(apply) instanceof InstructorPersonalActivity);
        // The list queried with this member's id returns it first, under the nickname derived from
        // its email.
        assertEquals(nickname(me), api().instructorList(0, 1, null, null, id, null).blockingFirst().getData().getList().get(0).getNickname());
    }

    @Test
    public void studentJoinsAnInstructorFromTheListAndComments() throws Exception {
        String[] m = members("ann", "ben", "stu");
        String ann = makeInstructor(m[0]);
        makeInstructor(m[1]);
        // The student only needs level 1 to join an instructor.
        AppTestKit.payMembership(m[2], 1);
        signInAs(m[2]);

        InstructorActivity list = MemberKit.fromHome(R.string.instructor);
        // Waits until both instructors' nicknames are laid out before tapping one.
        AppTestKit.waitFor("the instructors", () -> texts(list).containsAll(java.util.Arrays.asList(nickname(m[0]), nickname(m[1]))));
        MemberKit.tapText(list, nickname(m[0]));
        InstructorHomeActivity home = AppTestKit.next(list);
        AppTestKit.waitFor("the instructor", () -> texts(home).contains(nickname(m[0])));
        tap(home, R.id.tv_instructor_add);
        // Confirms the join in the dialog the add button opened.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        // held by the stand-in, and its answer back on the screen (which keeps the instructor for the personal page)
        AppTestKit.waitFor("the join", () -> ann.equals(api().getActivate().blockingFirst().getData().getInstructor())
                && home.findViewById(R.id.tv_instructor_add).getVisibility() == android.view.View.GONE);

        // The personal page is started from the instructor list's title bar, so the next activity
        // is read from list.
        tap(list.findViewById(R.id.title_bar).findViewById(R.id.iv_right));
        InstructorPersonalActivity personal = AppTestKit.next(list);
        AppTestKit.waitFor("my instructor", () -> texts(personal).contains(nickname(m[0])));
        tap(personal, R.id.iv_comment);
        InstructorCommentActivity comment = AppTestKit.next(personal);
        tap(comment, R.id.iv_star_4);
        assertFalse(comment.findViewById(R.id.tv_confirm).isEnabled()); // no text yet
        MemberKit.type(comment, R.id.edt_content, "Clear and patient");
        tap(comment, R.id.tv_confirm);
        AppTestKit.waitFor("the comment", comment::isFinishing);
        // Filtered by the instructor's id, the comment list must hold exactly this comment, with
        // its 4 stars and text.
        List<InstructorComment> comments = api().instructorCommentList(0, 10, ann, null, null).blockingFirst().getData().getList();
        assertEquals(1, comments.size());
        assertEquals(4, comments.get(0).getStar());
        assertEquals("Clear and patient", comments.get(0).getContent());
    }

    @Test
    public void instructorSeesStudentsNewestFirstAndTheirComments() throws Exception {
        String[] m = members("cal", "dee", "eve");
        String cal = makeInstructor(m[0]);
        // The two students join cal in order, dee then eve. The 5 ms pause keeps their join times
        // distinct, so newest first is a definite order.
        for (String student : new String[] {m[1], m[2]}) {
            AppTestKit.payMembership(student, 1);
            signInAs(student);
            JsonObject join = new JsonObject();
            join.addProperty("instructor", cal);
            api().studentJoinApply(join).blockingFirst();
            Thread.sleep(5); // joins stamped apart
        }
        JsonObject said = new JsonObject();
        said.addProperty("star", 5);
        said.addProperty("content", "Great signals");
        // Sent while signed in as the last student in the loop, eve.
        api().commentInstructor(said).blockingFirst(); // the last student's comment
        signInAs(m[0]);

        InstructorActivity list = MemberKit.fromHome(R.string.instructor);
        tap(list.findViewById(R.id.title_bar).findViewById(R.id.iv_right));
        InstructorPersonalActivity personal = AppTestKit.next(list);
        tap(personal, R.id.layout_student_title);
        Activity students = AppTestKit.next(personal);
        AppTestKit.waitFor("the students", () -> texts(students).contains(nickname(m[1])));
        List<String> shown = texts(students);
        // eve joined last, so eve must be listed and come before dee. The shown list is printed if
        // this fails.
        assertTrue(shown.toString(), shown.indexOf(nickname(m[2])) >= 0 && shown.indexOf(nickname(m[2])) < shown.indexOf(nickname(m[1])));

        // The personal page is still open after starting the students screen, so its comment
        // section can be tapped next.
        tap(personal, R.id.layout_comment_title);
        Activity comments = AppTestKit.next(personal);
        AppTestKit.waitFor("the comments", () -> texts(comments).contains("Great signals"));
    }

    /** Rewards come only from students' paid activations, which the stand-in refuses: the instructor's rewards stay empty. */
    @Test
    public void instructorRewardsShowWhatTheStandInBooked() throws Exception {
        String[] m = members("gus", "hal");
        String gus = makeInstructor(m[0]);
        AppTestKit.payMembership(m[1], 1);
        signInAs(m[1]);
        JsonObject join = new JsonObject();
        join.addProperty("instructor", gus);
        api().studentJoinApply(join).blockingFirst();
        signInAs(m[0]);

        InstructorActivity list = MemberKit.fromHome(R.string.instructor);
        tap(list.findViewById(R.id.title_bar).findViewById(R.id.iv_right));
        InstructorPersonalActivity personal = AppTestKit.next(list);
        TextView total = personal.findViewById(R.id.tv_total_reward);
        // The total ends in USDT once loaded. Only then is the exact text compared.
        AppTestKit.waitFor("the reward total", () -> total.getText().toString().endsWith("USDT"));
        assertEquals("0 USDT", total.getText().toString());
        tap(personal, R.id.layout_instructor_reward);
        InstructorRewardActivity rewards = AppTestKit.next(personal);
        // The reward screen shows its empty view when no rows are booked, and formats the total
        // with two decimals.
        AppTestKit.waitFor("the rewards", () -> rewards.findViewById(R.id.empty_view).getVisibility() == android.view.View.VISIBLE);
        assertEquals("0.00", ((TextView) rewards.findViewById(R.id.tv_total_reward)).getText().toString());
    }
}

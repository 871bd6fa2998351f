package net.gardavex.nim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** Shared steps of the chat job tests: the IM SDK stand-in keeps its state for the whole run, so each test uses its own accounts. */
public final class ImTestKit {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T result(InvocationFuture<T> future) {
        List<T> out = new ArrayList<>();
        future.setCallback(new RequestCallbackWrapper<T>() {
            @Override
            public void onResult(int code, T result, Throwable exception) {
                out.add(result);
            }
        });
        idle();
        return out.get(0);
    }

    public static void login(String account) {
        result(NIMClient.getService(AuthService.class).login(new LoginInfo(account, "token")));
    }

    /** A team named name, owned by the logged-in account; the others join or, for advanced teams, are invited. */
    public static String team(String name, TeamTypeEnum type, String... others) {
        Map<TeamFieldEnum, Serializable> fields = Collections.singletonMap(TeamFieldEnum.Name, name);
        return result(NIMClient.getService(TeamService.class).createTeam(fields, type, "", Arrays.asList(others))).getTeam().getId();
    }

    public static void send(String session, SessionTypeEnum type, String text) {
        result(NIMClient.getService(MsgService.class).sendMessage(MessageBuilder.createTextMessage(session, type, text), false));
    }

    /** Builds and shows the activity the intent names, as the system would start it. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A open(Intent intent) throws ClassNotFoundException {
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        A activity = com.elmevex.royalq.AppTestKit.started(Robolectric.buildActivity(type, intent).setup()).get();
        idle();
        return activity;
    }

    /** Lays the view out on a phone-sized area, so lists create their rows. */
    public static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    /** The shown rows of a list that hold a view of textId (0: any text). */
    public static List<View> rows(ViewGroup list, int textId) {
        laidOut(list);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE && (textId == 0 ? text(row, 0) != null : row.findViewById(textId) != null)) out.add(row);
        }
        return out;
    }

    public static List<String> texts(ViewGroup list, int textId) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list, textId)) out.add(text(row, textId).getText().toString());
        return out;
    }

    private static TextView text(View row, int textId) {
        List<TextView> texts = all(row, TextView.class);
        return textId != 0 ? (TextView) row.findViewById(textId) : texts.isEmpty() ? null : texts.get(0);
    }

    /** All views of the type under root, in layout order. */
    public static <V extends View> List<V> all(View root, Class<V> type) {
        List<V> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** The view of the type under root whose text is text. */
    public static <V extends TextView> V withText(View root, Class<V> type, String text) {
        for (V v : all(root, type)) if (text.equals(v.getText().toString())) return v;
        throw new AssertionError("no " + type.getSimpleName() + " reading " + text);
    }
}

package com.elmevex.royalq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.module.CaptchaBean;
import com.google.gson.JsonObject;

import io.dcloud.component.common.utils.UserBean;
import io.dcloud.component.common.utils.UserInfo;

import standin.server.StandInServer;

/**
 * Shared steps of the app's job tests, doing what the host and the user do: starting screens the
 * way the system starts them, letting time pass, and waiting for the stand-in server's answers.
 */
public final class AppTestKit {
    private AppTestKit() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A stand-in server of its own for each test class (called in @BeforeClass), in a JVM of its own,
     * with what tests may add to it (standin.server.TestWorld): no class sees what another left.
     */
    public static void startServer() throws Exception {
        System.setProperty("standin.areas", "standin.server.TestWorld");
        StandInServer.stop();
        StandInServer.start();
        // what the last class's screens were sent after it ended (answers, the old server's closed
        // connections, their next frames) runs now, where their screens are gone, and not inside the
        // next test's start
        for (int i = 0; i < 100; i++) {
            try {
                idle();
                shadowOf(Looper.getMainLooper()).runToEndOfTasks();
                break;
            } catch (RuntimeException e) {
                // a view of a screen the last class left
            }
        }
    }

    private static final List<org.robolectric.android.controller.ComponentController<?, ?>> STARTED = new ArrayList<>();

    /** A screen or service the test started, to be closed after it (closeAll). */
    public static <C extends org.robolectric.android.controller.ComponentController<?, ?>> C started(C controller) {
        STARTED.add(controller);
        return controller;
    }

    /**
     * Called after each test (AppTestRunner): its screens and services close as Android closes them
     * with the app, so what they run in the background (countdowns, sockets) ends with them and
     * does not post its next tick into the next test's start.
     */
    public static void closeAll() {
        List<org.robolectric.android.controller.ComponentController<?, ?>> started = new ArrayList<>(STARTED);
        STARTED.clear();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!(started.get(i) instanceof ActivityController)) ((org.robolectric.android.controller.ServiceController<?>) started.get(i)).destroy();
            else if (!((ActivityController<?>) started.get(i)).get().isDestroyed()) {
                try {
                    ((ActivityController<?>) started.get(i)).close();
                } catch (IllegalArgumentException e) {
                    // destroyed; Robolectric's own removal of its window found it gone already
                }
            }
        }
        idle();
    }

    /** Tests only: the account's membership paid for, outside the app (level 1 or 2, a year). */
    public static void payMembership(String email, int level) throws Exception {
        world("paid", "{\"email\":\"" + email + "\",\"level\":" + level + "}");
    }

    /** Tests only: coins arriving from the chain at the account's deposit address. */
    public static void deposit(String email, String asset, String chain, String amount) throws Exception {
        world("deposit", "{\"email\":\"" + email + "\",\"asset\":\"" + asset + "\",\"chain\":\"" + chain
                + "\",\"amount\":\"" + amount + "\"}");
    }

    /** Tests only: what happens outside the app, told to the stand-in (standin.server.TestWorld). */
    public static void world(String what, String json) throws Exception {
        okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("https://api.trading.example/standin/test/" + what)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json)).build()).execute();
        String body = response.body().string();
        if (!body.contains("\"code\":200")) throw new AssertionError(what + ": " + body);
    }

    /**
     * The app as just installed: Robolectric clears stored preferences between tests, and the
     * singletons that read them at first use are dropped too, so they read them again.
     */
    public static void freshInstall() {
        for (Class<?> type : new Class<?>[] {UserInfo.class, com.elmevex.royalq.util.SystemCenter.class,
                com.elmevex.royalq.exchange.ExchangeInfo.class}) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField("mInstance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        try {
            java.lang.reflect.Field field = io.dcloud.baselib.util.SPUtils.class.getDeclaredField("instances");
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        evictHttpCache();
    }

    /**
     * An empty HTTP cache: the API clients live as long as the test JVM and would hand one test's
     * cached answers (some are kept a minute) to the next.
     */
    public static void evictHttpCache() {
        for (Class<?> manager : new Class<?>[] {com.elmevex.royalq.api.HttpManager.class, com.elmevex.royalq.login.api.MemberHttpManager.class}) {
            for (java.lang.reflect.Field field : manager.getDeclaredFields()) {
                if (field.getType() != retrofit2.Retrofit.class) continue;
                try {
                    field.setAccessible(true);
                    okhttp3.Cache cache = ((okhttp3.OkHttpClient) ((retrofit2.Retrofit) field.get(null)).callFactory()).cache();
                    if (cache != null) cache.evictAll();
                } catch (ReflectiveOperationException | java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The stand-in's own account and the password it said at its start. */
    public static final String ACCOUNT = "root@quantapp.example";

    public static String password() throws InterruptedException {
        return StandInServer.said("stand-in account " + ACCOUNT).replaceFirst(".*password ", "");
    }

    /** The code the stand-in mails to email after send runs. */
    public static String mailedCode(String email, Runnable send) throws InterruptedException {
        return sentCode("stand-in mail to " + email + ": verification code ", send);
    }

    /**
     * The code in the stand-in's line starting with said after send runs: a line newer than any before
     * it (the server's output reaches the test a little after its answer reaches the app).
     */
    public static String sentCode(String said, Runnable send) throws InterruptedException {
        String before = StandInServer.lastSaid(said);
        send.run();
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            pass(20);
            String now = StandInServer.lastSaid(said);
            if (now != null && !now.equals(before)) return now.substring(said.length()).trim();
            if (System.currentTimeMillis() > until) throw new AssertionError("the stand-in never said " + said);
            Thread.sleep(20);
        }
    }

    /** Where the gap of the captcha with this key lies, as the user sees it (dp). */
    public static int captchaGap(String key) throws InterruptedException {
        return Integer.parseInt(StandInServer.said("stand-in captcha " + key).replaceFirst(".*x=", ""));
    }

    /** Signs the stand-in's account in as the login screen does on success, and returns its user. */
    public static UserBean signIn() throws Exception {
        CaptchaBean captcha = MemberHttpManager.INSTANCE.getApiService().captcha().blockingFirst();
        JsonObject body = new JsonObject();
        body.addProperty("login_id", ACCOUNT);
        body.addProperty("password", password());
        body.addProperty("captcha_key", captcha.getKey());
        body.addProperty("captcha_x", captchaGap(captcha.getKey()));
        UserBean user = MemberHttpManager.INSTANCE.getApiService().login(body).blockingFirst().getData();
        UserInfo.Companion.getInstance().setLoginAccount(ACCOUNT);
        UserInfo.Companion.getInstance().setUserInfo(user);
        return user;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread: posted and delayed work up to ms runs. */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main thread until done holds, while background work (network) goes on; 20 s at most. */
    public static void waitFor(String what, BooleanSupplier done) {
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            pass(20); // the app's own time goes on as the real time does
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) throw new AssertionError("waited in vain for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity the intent names, as the system would, and shows it. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A open(Intent intent) {
        try {
            // the providers the manifest declares, which Android starts with the app (Robolectric does not)
            if (com.google.firebase.FirebaseApp.getApps(app()).isEmpty()) {
                Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                        app().getPackageName() + ".firebaseinitprovider");
            }
            // the permissions a user allows when the screen asks
            shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
            // the app's own task in the host's task list, the screen opened on its top, as a device lists it
            android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
            task.topActivity = intent.getComponent();
            shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                    .setTasks(java.util.Collections.singletonList(task));
            Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
            ActivityController<A> controller = started(Robolectric.buildActivity(type, intent).setup());
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <A extends Activity> A open(Class<A> type) {
        return open(new Intent(app(), type));
    }

    /** The screen that from started last, opened; fails when it started none. */
    public static <A extends Activity> A next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        return open(intent);
    }

    /** The screen that the app started last (from any screen or the application), opened. */
    public static <A extends Activity> A nextOfApp() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no screen was started");
        return open(intent);
    }

    /** The texts a user sees under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) {
            CharSequence text = ((TextView) root).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(visibleTexts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The user's pause between taps: the app's guard against double taps (500 ms) reads the real clock. */
    public static void pause() {
        pass(600);
        try {
            java.lang.reflect.Field last = io.dcloud.baselib.util.OtherUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(io.dcloud.baselib.util.OtherUtils.INSTANCE, System.currentTimeMillis() - 600);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The captcha dialog the screen opened, once its picture is in. */
    public static com.elmevex.royalq.dialog.CaptchaDialog captcha() {
        waitFor("the captcha", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.elmevex.royalq.dialog.CaptchaDialog
                && ((com.elmevex.royalq.dialog.CaptchaDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getCaptchaBean() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.iv_captcha_thumb).getMeasuredWidth() > 0);
        return (com.elmevex.royalq.dialog.CaptchaDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The user slides the captcha's piece missBy dp off its gap and lets go. */
    public static void slide(com.elmevex.royalq.dialog.CaptchaDialog captcha, int missBy) throws InterruptedException {
        android.widget.SeekBar slider = captcha.findViewById(R.id.sb_captcha);
        pass(100);
        int gap = io.dcloud.baselib.util.SizeUtils.INSTANCE.dp2px(captchaGap(captcha.getCaptchaBean().getKey()) + missBy);
        int room = captcha.findViewById(R.id.iv_captcha_bg).getMeasuredWidth() - captcha.findViewById(R.id.iv_captcha_thumb).getMeasuredWidth();
        slider.setProgress(Math.round(gap * (float) slider.getMax() / room));
        pass(100);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }
}

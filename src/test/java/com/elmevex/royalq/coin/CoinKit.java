package com.elmevex.royalq.coin;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.member.AssetsActivity;
import com.google.gson.JsonObject;


/** Steps the coin tests share: the user's way to the assets screen, taps, and mailed codes. */
public final class CoinKit {
    private CoinKit() {
    }

    /** A TRON address in its own form (base58check of 0x41 and 20 bytes). */
    public static final String TRON_ADDRESS = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t";

    /** Another TRON address each time: base58check of 0x41 and 20 random bytes. */
    public static String newTronAddress() throws Exception {
        byte[] body = new byte[21];
        new java.util.Random().nextBytes(body);
        body[0] = 0x41;
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        byte[] check = sha.digest(sha.digest(body));
        byte[] full = java.util.Arrays.copyOf(body, 25);
        System.arraycopy(check, 0, full, 21, 4);
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder out = new StringBuilder();
        for (java.math.BigInteger n = new java.math.BigInteger(1, full); n.signum() > 0; n = n.divide(java.math.BigInteger.valueOf(58))) {
            out.append(alphabet.charAt(n.mod(java.math.BigInteger.valueOf(58)).intValue()));
        }
        return out.reverse().toString();
    }

    /** A tap as a user makes it, after the app's guard against double taps (500 ms) has passed. */
    public static void tap(View view) {
        AppTestKit.pause();
        if (!view.performClick()) throw new AssertionError("nothing listens to " + view.getResources().getResourceEntryName(view.getId()));
        AppTestKit.idle();
    }

    /** AppTestKit.waitFor, telling on failure what the user then saw under root. */
    public static void waitFor(String what, View root, java.util.function.BooleanSupplier done) {
        try {
            AppTestKit.waitFor(what, done);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + AppTestKit.visibleTexts(root.getRootView()), e);
        }
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main screen's mine tab, then its entry with this id: the screen it starts, opened. */
    public static <A extends Activity> A fromMine(int entry) {
        MainActivity main = AppTestKit.open(MainActivity.class);
        tap(main, R.id.ll_mine);
        AppTestKit.pass(1000);
        tap(main.getSupportFragmentManager().findFragmentByTag("MineFragment").requireView().findViewById(entry));
        return AppTestKit.next(main);
    }

    /** The user comes back to a screen that another one covered. */
    public static void back(Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        AppTestKit.idle();
    }

    public static AssetsActivity assets() {
        return fromMine(R.id.rl_assets);
    }

    public static String mailedCode(Runnable tap) throws InterruptedException {
        return AppTestKit.mailedCode(AppTestKit.ACCOUNT, tap);
    }

    /** A new member invited by the signed-in user, registered as the register screen does; returns the email. */
    public static String register(String name) throws Exception {
        String email = name + System.nanoTime() % 1000000 + "@quantapp.example";
        JsonObject send = new JsonObject();
        send.addProperty("type", 1);
        send.addProperty("account", email);
        String code = AppTestKit.mailedCode(email, () -> MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(send).blockingFirst());
        com.elmevex.royalq.module.CaptchaBean captcha = MemberHttpManager.INSTANCE.getApiService().captcha().blockingFirst();
        JsonObject args = new JsonObject();
        args.addProperty("email", email);
        args.addProperty("verification_code", code);
        args.addProperty("password", "member-pass-1");
        args.addProperty("invite_code", io.dcloud.component.common.utils.UserInfo.Companion.getInstance().getUserBean().getInvite_code());
        args.addProperty("captcha_key", captcha.getKey());
        args.addProperty("captcha_x", AppTestKit.captchaGap(captcha.getKey()));
        MemberHttpManager.INSTANCE.getApiService().signup(args).blockingFirst();
        return email;
    }

    /** The account's fund password, set as the security screens set it (with a mailed code). */
    public static void setFundPassword(String password) throws Exception {
        JsonObject send = new JsonObject();
        send.addProperty("type", 1);
        send.addProperty("account", AppTestKit.ACCOUNT);
        String code = mailedCode(() -> MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(send).blockingFirst());
        JsonObject set = new JsonObject();
        set.addProperty("new_password", password);
        set.addProperty("verification_code", code);
        MemberHttpManager.INSTANCE.getApiService().setFundPwd(set).blockingFirst();
    }

    /** The signed-in user's USDT balance as the stand-in holds it. */
    static java.math.BigDecimal balance() {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (com.elmevex.royalq.module.AccountBean a : com.elmevex.royalq.api.HttpManager.INSTANCE.getApiService().account(null, "USDT").blockingFirst().getData()) {
            sum = sum.add(new java.math.BigDecimal(a.getBalance()));
        }
        return sum;
    }
}

package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.idle;
import static com.elmevex.royalq.AppTestKit.next;
import static com.elmevex.royalq.AppTestKit.open;
import static com.elmevex.royalq.AppTestKit.pass;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;

import io.dcloud.baselib.util.OtherUtils;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowDialog;

/** Steps the account and security tests share: the user's taps, the Me tab, and an authenticator app's code. */
final class AccountKit {
    private AccountKit() {
    }

    static void fresh() {
        AppTestKit.freshInstall();
    }

    /** The stand-in's account signed in, the main screen open on its Me tab. */
    static MainActivity me() throws Exception {
        fresh();
        AppTestKit.signIn();
        MainActivity main = open(MainActivity.class);
        click(main, R.id.ll_mine);
        return main;
    }

    /**
     * A user's tap, half a second or more after the one before: the app ignores a tap that comes
     * sooner, and it times taps by the real clock (System.currentTimeMillis), not the app's.
     */
    static void click(View view) {
        try {
            java.lang.reflect.Field last = OtherUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            long wait = last.getLong(null) + 520 - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        pass(600);
        view.performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Taps the view and returns the screen the tap started. */
    static <A extends Activity> A tap(Activity activity, int id) {
        click(activity, id);
        return next(activity);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** What an authenticator app shows now for the secret (RFC 6238: HMAC-SHA1, 30 s, 6 digits). */
    static String totp(String secret) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : secret.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        long step = java.time.Instant.now().getEpochSecond() / 30; // the real time: Robolectric runs the app's own clock
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1000000);
    }

    /**
     * A new user registered as the register screen does (a mailed code, the captcha, an invite code:
     * the stand-in account's) from the given country, then signed in as its success does.
     */
    static io.dcloud.component.common.utils.UserBean register(String email, int country) throws Exception {
        com.elmevex.royalq.login.api.MemberApiService api = com.elmevex.royalq.login.api.MemberHttpManager.INSTANCE.getApiService();
        com.google.gson.JsonObject mail = new com.google.gson.JsonObject();
        mail.addProperty("type", 1);
        mail.addProperty("account", email);
        api.sendVerifyCode(mail).blockingFirst();
        com.elmevex.royalq.module.CaptchaBean captcha = api.captcha().blockingFirst();
        com.google.gson.JsonObject args = new com.google.gson.JsonObject();
        args.addProperty("email", email);
        args.addProperty("verification_code", standin.server.StandInServer.said("stand-in mail to " + email).replaceFirst(".*code ", ""));
        args.addProperty("password", "secret-" + email.hashCode());
        args.addProperty("invite_code", "RQ0001");
        args.addProperty("country", country);
        args.addProperty("captcha_key", captcha.getKey());
        args.addProperty("captcha_x", AppTestKit.captchaGap(captcha.getKey()));
        io.dcloud.component.common.utils.UserBean user = api.signup(args).blockingFirst().getData();
        io.dcloud.component.common.utils.UserInfo.Companion.getInstance().setLoginAccount(email);
        io.dcloud.component.common.utils.UserInfo.Companion.getInstance().setUserInfo(user);
        return user;
    }
}

package com.elmevex.royalq.circle;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.module.CaptchaBean;
import com.elmevex.royalq.module.CreateGroupRequest;
import com.elmevex.royalq.module.TradeSetRequest;
import com.google.gson.JsonObject;

import io.dcloud.component.common.utils.UserBean;
import io.dcloud.component.common.utils.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import standin.server.StandInServer;

/** Steps the circle tests share: users registered as the app registers them, a trading record, circles and pictures. */
final class CircleKit {
    private CircleKit() {
    }

    /** A new account, registered through the app's API with a captcha and the mailed code, and signed in on this device. */
    static UserBean register(String email) throws Exception {
        String inviteCode = AppTestKit.signIn().getInvite_code();
        JsonObject send = new JsonObject();
        send.addProperty("account", email);
        MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(send).blockingFirst();
        String code = StandInServer.said("stand-in mail to " + email).replaceFirst(".*code ", "").trim();
        CaptchaBean captcha = MemberHttpManager.INSTANCE.getApiService().captcha().blockingFirst();
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("verification_code", code);
        body.addProperty("password", "secret123");
        body.addProperty("invite_code", inviteCode);
        body.addProperty("captcha_key", captcha.getKey());
        body.addProperty("captcha_x", AppTestKit.captchaGap(captcha.getKey()));
        return use(MemberHttpManager.INSTANCE.getApiService().signup(body).blockingFirst().getData(), email);
    }

    /** Makes user the one signed in, as on a device of their own (no answers kept from another user). */
    static UserBean use(UserBean user, String email) {
        AppTestKit.evictHttpCache();
        UserInfo.Companion.getInstance().setLoginAccount(email);
        UserInfo.Companion.getInstance().setUserInfo(user);
        return user;
    }

    /** The signed-in user as the server now has it (membership included), kept signed in. */
    static UserBean reload(String email) {
        String token = UserInfo.Companion.getInstance().tokenOf();
        UserBean user = MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData();
        user.setToken(token);
        return use(user, email);
    }

    /** A new code mailed to the registered user: the mail after the one they had (the server's output may come a little later). */
    static String mailCode(String email) throws Exception {
        JsonObject send = new JsonObject();
        send.addProperty("account", email);
        return AppTestKit.mailedCode(email, () -> MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(send).blockingFirst());
    }

    /**
     * The record a circle owner needs, built as a member builds it: a paid membership (tests
     * only), a Binance key, a strategy on BTCUSDT that buys, and ten sells taken by hand.
     */
    static void tradeRecord(String email) throws Exception {
        AppTestKit.payMembership(email, 1);
        reload(email);
        bindKey(email);
        tradeStrategy();
    }

    /** A Binance key bound to the signed-in account, as the key screen binds it. */
    static void bindKey(String email) throws Exception {
        JsonObject key = new JsonObject();
        key.addProperty("exchange", "binance");
        key.addProperty("apiKey", "key-" + email);
        key.addProperty("secretKey", "secret-" + email);
        key.addProperty("emailCode", mailCode(email));
        HttpManager.INSTANCE.getApiService().bindApi(key).blockingFirst();
    }

    private static void tradeStrategy() throws Exception {
        HttpManager.INSTANCE.getApiService().tradeSet(new TradeSetRequest(
                Collections.singletonList(new TradeSetRequest.Cover(10.0, 0.01, 0.02, null, null, null)), "binance", null,
                1000, 0, "BTCUSDT", 0.01, 0.5, 0, null, null, null, null, null)).blockingFirst();
        JsonObject pair = new JsonObject();
        pair.addProperty("exchange", "binance");
        pair.addProperty("symbol", "BTCUSDT");
        HttpManager.INSTANCE.getApiService().tradeStart(pair).blockingFirst();
        JsonObject sell = pair.deepCopy();
        sell.addProperty("qty", "0.0001");
        sell.addProperty("profitPrice", "0");
        for (int sold = 0, tries = 0; sold < 10; tries++) {
            try {
                HttpManager.INSTANCE.getApiService().mProfit(sell).blockingFirst();
                sold++;
            } catch (RuntimeException noPositionYet) {
                if (tries > 40) throw noPositionYet;
                Thread.sleep(100);
            }
        }
    }

    /** A circle of the signed-in (qualified) user, made through the API; returns its id. */
    static String circle(String name, boolean memExamine, int articlePower) throws Exception {
        long picture = MemberHttpManager.INSTANCE.getApiService().imageUp(okhttp3.MultipartBody.Part.createFormData("file", "c.jpg",
                okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/*"), picture()))).blockingFirst().get("image_id").getAsLong();
        return HttpManager.INSTANCE.getApiService().createGroup(new CreateGroupRequest(name, "About " + name, "free",
                UserInfo.Companion.getInstance().getUserLanguage(), Collections.singletonList(picture), memExamine, articlePower, null, null))
                .blockingFirst().getData();
    }

    /** A small picture in the app's cache, as a gallery would hand it over. */
    static File picture() throws Exception {
        File file = new File(AppTestKit.app().getCacheDir(), "pick-" + System.nanoTime() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static Uri pictureUri() throws Exception {
        return Uri.fromFile(picture());
    }

    /** A tap as a user makes it: after the app's guard against double taps (half a second of real time). */
    static void click(android.view.View v) {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        AppTestKit.pass(600);
        v.performClick();
        AppTestKit.pass(300);
    }

    /** The list row under root that shows text. */
    static android.view.View row(android.view.View root, String text) {
        AppTestKit.waitFor("a row reading " + text, () -> AppTestKit.visibleTexts(net.gardavex.nim.ImTestKit.laidOut(root)).contains(text));
        android.view.View v = net.gardavex.nim.ImTestKit.withText(root, android.widget.TextView.class, text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (android.view.View) v.getParent();
        return v;
    }

    /** The main screen opened on its circle tab, the circle list loaded. */
    static com.elmevex.royalq.MainActivity circleTab() {
        com.elmevex.royalq.MainActivity main = AppTestKit.open(com.elmevex.royalq.MainActivity.class);
        click(main.findViewById(com.elmevex.royalq.R.id.ll_circle));
        AppTestKit.pass(2500);
        return main;
    }

    static android.view.View tabView(com.elmevex.royalq.MainActivity main) {
        return net.gardavex.nim.ImTestKit.laidOut(main.getSupportFragmentManager().findFragmentByTag("CircleHomeFragment").requireView());
    }

    /** Taps the item reading label in the bottom sheet shown last. */
    static void sheetItem(String label) {
        android.view.View root = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(row(root, label));
    }

    /** Joins the circle through the API as the signed-in user. */
    static void join(String gid) {
        JsonObject body = new JsonObject();
        body.addProperty("gid", Long.parseLong(gid));
        HttpManager.INSTANCE.getApiService().joinGroup(body).blockingFirst();
    }

    static void publish(String gid, String content) {
        HttpManager.INSTANCE.getApiService().articlePublish(new com.elmevex.royalq.module.ArticlePublishRequest(
                Long.parseLong(gid), "", content, Collections.emptyList(), "free")).blockingFirst();
    }

    /** The app as just installed (AppTestKit.freshInstall). */
    static void fresh() {
        AppTestKit.freshInstall();
    }

    /** The circle's home page, opened from its row in the circle tab, once its name shows. */
    static CircleHomeActivity openCircle(String name) {
        com.elmevex.royalq.MainActivity main = circleTab();
        click(row(tabView(main), name));
        CircleHomeActivity home = AppTestKit.next(main);
        AppTestKit.waitFor("circle loaded", () -> AppTestKit.visibleTexts(home).contains(name));
        AppTestKit.pass(1000);
        net.gardavex.nim.ImTestKit.laidOut(home.getWindow().getDecorView());
        return home;
    }
}

package com.elmevex.royalq.login.activity;

import android.view.View;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.login.api.MemberApiService;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.elmevex.royalq.module.CaptchaBean;
import com.google.gson.JsonObject;

import io.dcloud.component.common.utils.UserBean;
import io.dcloud.component.common.utils.UserInfo;

import standin.server.StandInServer;

/** Steps of the login area's tests. */
final class LoginKit {
    private LoginKit() {
    }

    /** A user registered as RegisterActivity does (mailed code, captcha, the stand-in's invite code), signed in. */
    static UserBean newUser(String email, String password) throws Exception {
        MemberApiService api = MemberHttpManager.INSTANCE.getApiService();
        JsonObject send = new JsonObject();
        send.addProperty("type", 1);
        send.addProperty("account", email);
        api.sendVerifyCode(send).blockingFirst();
        CaptchaBean captcha = api.captcha().blockingFirst();
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("verification_code", code(email));
        body.addProperty("password", password);
        body.addProperty("invite_code", "RQ0001");
        body.addProperty("captcha_key", captcha.getKey());
        body.addProperty("captcha_x", AppTestKit.captchaGap(captcha.getKey()));
        UserBean user = api.signup(body).blockingFirst().getData();
        UserInfo.Companion.getInstance().setLoginAccount(email);
        UserInfo.Companion.getInstance().setUserInfo(user);
        return user;
    }

    /** Signs a user in as the login screen does on success, and returns it. */
    static UserBean signIn(String email, String password) throws Exception {
        MemberApiService api = MemberHttpManager.INSTANCE.getApiService();
        CaptchaBean captcha = api.captcha().blockingFirst();
        JsonObject body = new JsonObject();
        body.addProperty("login_id", email);
        body.addProperty("password", password);
        body.addProperty("captcha_key", captcha.getKey());
        body.addProperty("captcha_x", AppTestKit.captchaGap(captcha.getKey()));
        UserBean user = api.login(body).blockingFirst().getData();
        UserInfo.Companion.getInstance().setLoginAccount(email);
        UserInfo.Companion.getInstance().setUserInfo(user);
        return user;
    }

    /** The newest code the stand-in mailed to email. */
    static String code(String email) throws InterruptedException {
        return StandInServer.said("stand-in mail to " + email + ": verification code").replaceFirst(".*code ", "");
    }

    /** A tap after a pause: screens drop taps that come within 500 ms (real time) of the last one. */
    static void tap(View v) throws InterruptedException {
        Thread.sleep(510);
        v.performClick();
        AppTestKit.idle();
    }

    static void type(android.app.Activity a, int id, String text) {
        ((android.widget.EditText) a.findViewById(id)).setText(text);
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}

/*
 * Runs the login screen, from credential entry through captcha, server login, optional follow-up
 * checks and on to the next screen. Tapping confirm opens a CaptchaDialog, and only its callback
 * calls login. A successful response then branches to a second-factor screen, a security-question
 * screen, or the full path of getActiveFee, userApi, loginSuccess, loginIM and showNextActivity.
 * The captchaDialog and handler fields are shared across these steps so that each step can mark,
 * delay or close the same dialog. Every branch that completes a login ends in showNextActivity,
 * which opens WelcomeActivity on a user's first login and MainActivity otherwise.
 */
package com.elmevex.royalq.login.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat

import com.google.gson.JsonObject
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.StatusBarNotificationConfig
import com.netease.nimlib.sdk.auth.LoginInfo
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ErrorCode
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.CaptchaDialog
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.LoginAuthActivity
import com.elmevex.royalq.member.QuestionSafeActivity
import com.elmevex.royalq.member.SettingActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TextViewLinkClickListener

import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.util.AppUtils
import io.dcloud.baselib.util.LanguageUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.ClearEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import net.gardavex.nim.DemoCache
import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.config.preference.UserPreferences

class LoginActivity : BaseActivity() {

    /**
     * Replaced with a new instance on each confirm tap, so later callbacks act on the latest
     * dialog; while it is null, the ?. calls on it do nothing.
     */
    private var captchaDialog: CaptchaDialog? = null
    /**
     * Created in init on the main thread and used to delay closing the captcha dialog by 100 ms;
     * while it is null, the dialog is closed at once.
     */
    private var handler: Handler? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        handler = Handler()
        // Falls back to "1.0.0" when no version name is available; for example, a version name of
        // 2.3 displays as "v2.3".
        findViewById<TextView>(R.id.tv_version).text = "v${AppUtils.getAppVersionName() ?: "1.0.0"}"

        // Clicked links in the protocol text open WebActivity with the link passed as "extra_url",
        // instead of going to the default link handling.
        findViewById<TextView>(R.id.tv_protocol).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intent = Intent(getMContext(), WebActivity::class.java)
                intent.putExtra("extra_url", link)
                startActivity(intent)
            }
        })

        // Both addresses fill the format arguments of the string resource, and the result is
        // parsed as HTML so its anchors become spans handled by the movement method set above.
        findViewById<TextView>(R.id.tv_protocol).text = HtmlCompat.fromHtml(
            getString(R.string.login_protocol, "https://news.app.example/#/articles/368", "https://news.app.example/#/articles/370"),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // Each flag is false when its extra is absent, and the kick dialog wins when both flags
        // are true.
        val isKick = intent?.getBooleanExtra(EXTRA_KICK, false)
        val isPin = intent?.getBooleanExtra(EXTRA_PIN, false)

        if (isKick == true) {
            showKickDialog()
        } else if (isPin == true) {
            //弹出超过输错PIN限制
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.attempts_login_tips))
                .setPositiveButton(getString(R.string.ok), null)
                .show()
        }

        // One shared watcher on both fields recomputes the confirm button state after an edit in
        // either field.
        findViewById<ClearEditText>(R.id.edt_account).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.edt_password).addTextChangedListener(textWatcher)
        findViewById<ImageView>(R.id.iv_eyes).setOnClickListener {
            // The check compares against the framework singletons, so a field in any other
            // transformation mode switches to password mode on the first tap.
            val password = findViewById<ClearEditText>(R.id.edt_password).transformationMethod
            findViewById<ClearEditText>(R.id.edt_password).transformationMethod = if (password == PasswordTransformationMethod.getInstance()) {
                //显示密码
                findViewById<ImageView>(R.id.iv_eyes).setImageResource(R.drawable.ic_eyes_on)
                HideReturnsTransformationMethod.getInstance()
            } else {
                //隐藏密码
                findViewById<ImageView>(R.id.iv_eyes).setImageResource(R.drawable.ic_eyes_off)
                PasswordTransformationMethod.getInstance()
            }
        }

        findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener {
            startActivity(Intent(this, FoundPwdActivity::class.java))
        }

        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Both values are trimmed before sending, so an account typed as " abc " is sent as
            // "abc".
            val phone = findViewById<ClearEditText>(R.id.edt_account).text.toString().trim()
            val pwd = findViewById<ClearEditText>(R.id.edt_password).text.toString().trim()
            // Login runs only after the user completes the captcha, which supplies the key and
            // horizontal offset sent to the server.
            captchaDialog = CaptchaDialog(this, object : CaptchaDialog.Callback {
                override fun callback(key: String, offsetX: Int) {
                    login(phone, pwd, key, offsetX)
                }
            })
            captchaDialog?.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, for example after registering, and replaces the
        // typed account with the saved one whenever a saved account exists.
        var account = UserInfo.getInstance().getAccount()
        if (account != null) {
            findViewById<ClearEditText>(R.id.edt_account).setText(account)
        }
    }

    private fun showKickDialog() {
        val alert = AlertDialog.Builder(this)
            .setTitle(getString(R.string.kickout_notify))
            .setMessage(getString(R.string.login_kicked))
            .setPositiveButton(getString(R.string.confirm), null).create()
        alert.show()
    }

    /**
     * Only afterTextChanged does any work; confirm stays disabled until both fields hold at least
     * one character.
     */
    private val textWatcher = object: TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val phone = findViewById<ClearEditText>(R.id.edt_account).text.toString()
            val pwd = findViewById<ClearEditText>(R.id.edt_password).text.toString()
            findViewById<TextView>(R.id.tv_confirm).isEnabled = phone.isNotEmpty() && pwd.isNotEmpty()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Called from the captcha callback with the trimmed credentials and the captcha result, and
     * relies on captchaDialog already pointing at the dialog that produced them.
     */
    internal fun login(phone: String, pwd: String, captchaKey: String, captchaX: Int) {
        // This loading dialog is closed in both onSuccess and onError, and each later request
        // shows its own.
        showLoadingDialog()
        val jsonObject = JsonObject().also {
            it.addProperty("login_id", phone)
            it.addProperty("password", pwd)
            it.addProperty("version", AppUtils.getAppVersionName() ?: "1.0.0")
            it.addProperty("device", AppUtils.getSystemDevice())
            it.addProperty("device_id", AppUtil.getAppDeviceId())
            it.addProperty("captcha_key", captchaKey)
            it.addProperty("captcha_x", captchaX)
            // The fixed api_version of 1 is sent together with the app version, device and device
            // id on every login attempt.
            it.addProperty("api_version", 1)
        }
        MemberHttpManager.getApiService().login(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object: ResponseObserver<UserBean>(){
                override fun onSuccess(t: UserBean?) {
                    dismissLoadingDialog()
                    // Marks the captcha as accepted. The dialog itself is closed later through
                    // dismissCaptchaDialog inside whichever branch follows.
                    captchaDialog?.setCaptchaRight()

                    // The account is stored before branching, so onResume refills it even when a
                    // second-factor or question screen comes next.
                    UserInfo.getInstance().setLoginAccount(phone)
                    AppUtil.clearHttpCache()

                    // When t is null, both checks are false, because null == false does not hold,
                    // so control reaches the final branch with a null user.
                    if (!t?.login_code.isNullOrEmpty()) {
                        dismissCaptchaDialog {
                            LoginAuthActivity.start(
                                this@LoginActivity,
                                t?.login_code!!,
                                t.username,
                                t.isGoogleCode,
                                t.isEmailCode,
                                t.email
                            )
                        }
                    } else {
                        // Sends the user to the security-question screen only when the server
                        // reports the question as not verified, and passes the loginSecret and the
                        // whole bean along.
                        if (t?.is_verify_question() == false) {
                            dismissCaptchaDialog {
                                //跳转问题验证界面
                                QuestionSafeActivity.start(
                                    this@LoginActivity,
                                    t?.loginSecret,
                                    t
                                )
                            }
                        } else {
                            // Stores the user and sets the currency, which defaults to "USD" when
                            // the props or currency are missing.
                            UserInfo.getInstance().setUserInfo(t)
                            SystemCenter.getInstance().currency = t?.props?.currency ?: "USD"
                            // Reads a per-user flag that defaults to true until showNextActivity
                            // writes false for that user id.
                            val isFirstLogin = SPUtils.getInstance(t?.id ?: "")
                                .getBoolean("sp_first_login", true)
                            // The fee is fetched only on a first login while no fee is cached.
                            // This branch then continues through userApi like the other one.
                            if (isFirstLogin && SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                                //获取激活开户费用
                                getActiveFee(t)
                            } else {
                                userApi(t)
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    // A "captcha.error" message keeps the dialog open in its error state so the
                    // user can retry. Other API errors show their code and close the dialog after
                    // 100 ms. Any other failure closes it at once and falls back to
                    // ResponseObserver's handling.
                    if (e is ApiException) {
                        if (e.msg == "captcha.error") {
                            captchaDialog?.setCaptchaError()
                        } else {
                            captchaDialog?.setCaptchaRight()
                            ErrorCode.showErrorCode(e)
                            // postDelayed returns a non-null Boolean, so the ?: branch runs only
                            // when handler is null.
                            handler?.postDelayed(Runnable {
                                captchaDialog?.dismiss()
                            }, 100L) ?: captchaDialog?.dismiss()
                        }
                    } else {
                        captchaDialog?.dismiss()
                        super.onError(e)
                    }
                }
            })
    }

    /**
     * Logs into the IM service only when an im_token is present. The !! holds because a non-empty
     * token proves t non-null.
     */
    internal fun loginSuccess(t: UserBean?) {
        if (!t?.im_token.isNullOrEmpty()) {
            loginIM(t!!.im_username, t.im_token, t)
        } else {
            showNextActivity(t)
        }
    }

    private fun showNextActivity(t: UserBean?) {
        // A non-empty language is saved under "sp_app_language" and applied before the next
        // activity starts, so that screen opens in that language.
        if(!t?.props?.lang.isNullOrEmpty()){
            SPUtils.getInstance().put("sp_app_language",t?.props?.lang!!)
            LanguageUtils.applyLanguage(AppUtil.getLanguageLocal(t?.props?.lang))
        }
        val isFirstLogin = SPUtils.getInstance(t?.id ?: "").getBoolean("sp_first_login", true)
        // Calls ActivityCollector.finishAll with this class before launching the next screen, and
        // this activity ends itself with finish() below.
        ActivityCollector.finishAll(LoginActivity::class.java)

        // Writing false means the welcome screen appears once per user id. A second login with the
        // same id goes to MainActivity.
        if (isFirstLogin) {
            SPUtils.getInstance(t?.id ?: "").put("sp_first_login", false)
            startActivity(Intent(this@LoginActivity, WelcomeActivity::class.java))
        } else {
            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
        }
        finish()
    }

    /**
     * Both success and failure continue to userApi, so a failed fee lookup does not stop the
     * login.
     */
    private fun getActiveFee(userBean: UserBean?) {
        showLoadingDialog()
        HttpManager.getApiService().sysConfig("activate_cost")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object: DefaultObserver<JsonObject>(){
                override fun onSuccess(t: JsonObject) {
                    // An empty value from the "data" field is replaced with "120" before it is
                    // cached in SystemCenter.
                    val activeFee = t["data"].asString
                    SystemCenter.getInstance().activeFee = if (activeFee.isNullOrEmpty()) "120" else activeFee

                    userApi(userBean)
                }

                override fun onError(e: Throwable) {
                    userApi(userBean)
                }
            })
    }

    // Closes the captcha dialog (after a short delay when a handler exists), then runs the callback
    private fun dismissCaptchaDialog(callback: ()->Unit) {
        // The fallback after ?: runs only when handler is null. Either way the dialog closes
        // before the callback, which then starts the next screen.
        handler.let {
            handler?.postDelayed({
                captchaDialog?.dismiss()
                callback.invoke()
            }, 100L) ?: let {
                captchaDialog?.dismiss()
                callback.invoke()
            }
        }
    }

    /**
     * Both outcomes lead to loginSuccess after the captcha dialog closes, but only a successful
     * response refreshes the stored exchange API list.
     */
    private fun userApi(userBean: UserBean?) {
        showLoadingDialog()
        HttpManager.getApiService().getApi()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object :ResponseObserver<List<APIBean>>(){
                override fun onSuccess(t: List<APIBean>) {
                    UserInfo.getInstance().refreshExchangeApi(t)

                    dismissCaptchaDialog{
                        loginSuccess(userBean)
                    }
                }

                override fun onError(e: Throwable) {
                    dismissCaptchaDialog{
                        loginSuccess(userBean)
                    }
                }
            })
    }

    /**
     * All three outcomes continue to showNextActivity. Only a success saves the account and token
     * and sets up notifications.
     */
    private fun loginIM(username: String?, token: String?, t: UserBean?) {
        val info = LoginInfo(username, token)
        NimUIKit.login(info, object : RequestCallback<LoginInfo> {
            override fun onSuccess(param: LoginInfo?) {
                Log.d("nim", "login success: ${param?.account}")
                dismissLoadingDialog()
                // 初始化消息提醒
                DemoCache.setAccount(username)
                Preferences.saveUserAccount(username)
                Preferences.saveUserToken(token)
                initNotificationConfig()
                showNextActivity(t)
            }

            override fun onFailed(code: Int) {
                Log.e("nim", "login failed: ${code}")
                dismissLoadingDialog()
                showNextActivity(t)
            }

            override fun onException(exception: Throwable?) {
                Log.e("nim", "login error: ${exception?.message}")
                dismissLoadingDialog()
                showNextActivity(t)
            }
        })
    }

    /**
     * A stored status-bar config is preferred. When none is stored, the default from DemoCache is
     * saved to UserPreferences so that later calls find it.
     */
    private fun initNotificationConfig() {
        NIMClient.toggleNotification(UserPreferences.getNotificationToggle())
        var statusBarNotificationConfig: StatusBarNotificationConfig? = UserPreferences.getStatusConfig()
        if (statusBarNotificationConfig == null) {
            statusBarNotificationConfig = DemoCache.getNotificationConfig()
            UserPreferences.setStatusConfig(statusBarNotificationConfig)
        }
        NIMClient.updateStatusBarNotificationConfig(statusBarNotificationConfig)
    }

    companion object {
        const val EXTRA_KICK = "extra_kick"
        const val EXTRA_PIN = "extra_pin"

        /**
         * Both extras are always written, so init reads explicit values whenever this method
         * launched the screen.
         */
        fun start(context: Context, isKick: Boolean, pinError: Boolean) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(EXTRA_KICK, isKick)
            intent.putExtra(EXTRA_PIN, pinError)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }
}

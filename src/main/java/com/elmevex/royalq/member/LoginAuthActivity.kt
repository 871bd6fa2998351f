/*
 * Runs the second step of a code-based login, where the user confirms with an email code, an
 * authenticator code, or both, and then opens the next screen. start() passes a login code and
 * flags in the Intent, and init() uses the flags to decide which input rows to show. Confirm posts
 * the codes to googleCodeLogin, and a success goes through an optional security-question screen,
 * then getActiveFee or userApi, then loginSuccess, the optional IM login and showNextActivity. The
 * resend countdown shares reSendTime and mTimer, and the shared preference flag sp_first_login is
 * read at login and cleared when the welcome screen opens.
 */
package com.elmevex.royalq.member

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.LoginInfo
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.activity.WelcomeActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.showToast
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.util.LanguageUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import net.gardavex.nim.DemoCache
import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.config.preference.UserPreferences

class LoginAuthActivity : BaseSwipeActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_login_auth
    }


    /**
     * Keys for the Intent extras written by start() and read back in init().
     */
    companion object {
        const val EXTRA_USER = "EXTRA_USER"
        const val EXTRA_CODE = "EXTRA_CODE"
        const val EXTRA_GOOGLE_CODE = "EXTRA_GOOGLE_CODE"
        const val EXTRA_EMAIL_CODE = "EXTRA_EMAIL_CODE"
        const val EXTRA_EMAIL = "EXTRA_EMAIL"

        /**
         * login_code is needed to submit, because confirm does nothing when it is null or empty.
         * The email is used both for the masked label and as the account for sending the email
         * code.
         */
        fun start(
            context: Context,
            login_code: String,
            username: String?,
            isGoogleCode: Boolean?,
            isEmailCode: Boolean?,
            email: String?
        ) {
            val intent = Intent(context, LoginAuthActivity::class.java)
            intent.putExtra(EXTRA_USER, username)
            intent.putExtra(EXTRA_CODE, login_code)
            // Null flags are stored as null, and init() reads a missing or null boolean extra as
            // false.
            intent.putExtra(EXTRA_GOOGLE_CODE, isGoogleCode)
            intent.putExtra(EXTRA_EMAIL_CODE, isEmailCode)
            intent.putExtra(EXTRA_EMAIL, email)
            context.startActivity(intent)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        val username = intent?.getStringExtra(EXTRA_USER)
        val code = intent?.getStringExtra(EXTRA_CODE)
        val isGoogleCode = intent?.getBooleanExtra(EXTRA_GOOGLE_CODE, false) ?: false
        val isEmailCode = intent?.getBooleanExtra(EXTRA_EMAIL_CODE, false) ?: false
        val email = intent?.getStringExtra(EXTRA_EMAIL)

        // The email row is shown only when an email code is required.
        if (!isEmailCode) {
            findViewById<LinearLayout>(R.id.ll_email_code).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_email_code).visibility = View.VISIBLE
            setUserEmailAddress(email)
        }

        // The authenticator row is hidden only when the email code alone is needed. For example,
        // with isGoogleCode=false and isEmailCode=false, the email row is gone and the
        // authenticator row still shows, so one input is always visible.
        if (!isGoogleCode && isEmailCode) {
            findViewById<LinearLayout>(R.id.ll_google_code).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_google_code).visibility = View.VISIBLE
            // The divider only separates the two rows, so it is hidden whenever the email row is
            // hidden.
            if (!isEmailCode) {
                findViewById<View>(R.id.middle_line).visibility = View.GONE
            } else {
                findViewById<View>(R.id.middle_line).visibility = View.VISIBLE
            }
        }

        // Both fields share one watcher, which re-checks both every time, so the field that
        // changed does not matter.
        findViewById<EditText>(R.id.edt_email_code).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_google_code).addTextChangedListener(textWatcher)

        // Focusing the field clears an error shown by setCodeError and restores the normal border.
        findViewById<EditText>(R.id.edt_email_code).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_email_code_error).visibility = View.GONE
                findViewById<EditText>(R.id.edt_email_code).setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }

        // The border is reset on ll_google_edit rather than on the EditText, because setCodeError
        // marks that container.
        findViewById<EditText>(R.id.edt_google_code).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_google_code_error).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_google_edit).setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }

        /**
         * Send Email Verify Code
         */
        findViewById<TextView>(R.id.tv_send_email_code).setOnClickListener {
            sendVerifyCode(email)
        }

        /**
         * Paste Verify Code
         */
        findViewById<TextView>(R.id.tv_paste).setOnClickListener {
            // isFastClick debounces repeated taps so the paste runs once.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = cmb.primaryClip
            // Only the first clipboard item is read. An empty or non-text clipboard leaves the
            // field unchanged.
            val str = clipData?.getItemAt(0)?.text?.toString()
            if (!str.isNullOrEmpty()) {
                // setText fires the text watcher, so the confirm button state updates after a
                // paste.
                findViewById<EditText>(R.id.edt_google_code).setText(str)
            }
        }

        /**
         * Verify Unavailable
         */
        findViewById<TextView>(R.id.tv_verify_unavailable).setOnClickListener {
            // Opens the reset-options web page with the username and email URL-encoded as query
            // parameters, plus the authenticator flag.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            //reset verify
            WebActivity.start(this, "https://ssr.app.example/safety/resetOption", null, null, true, "&username=${Uri.encode(username)}&email=${Uri.encode(email)}&isGoogleCode=$isGoogleCode")

        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Without a login code there is nothing to submit, so the tap is ignored without a
            // message.
            if (code.isNullOrEmpty()) {
                return@setOnClickListener
            }
            val emailCode = findViewById<EditText>(R.id.edt_email_code).text.toString().trim()

            // A code is required only for rows that are visible, so a hidden row with an empty
            // field passes this check.
            if (findViewById<LinearLayout>(R.id.ll_email_code).visibility == View.VISIBLE && emailCode.isEmpty()) {
                showToast(this, getString(R.string.plz_email_code))
                return@setOnClickListener
            }
            val googleCode = findViewById<EditText>(R.id.edt_google_code).text.toString().trim()
            if (findViewById<LinearLayout>(R.id.ll_google_code).visibility == View.VISIBLE && googleCode.isEmpty()) {
                showToast(this, getString(R.string.plz_google_code))
                return@setOnClickListener
            }
            // The email code is sent as the third argument, which loginCodeLogin names email.
            loginCodeLogin(code, googleCode, emailCode)

        }
    }

    //Email Address Verify Information
    private fun setUserEmailAddress(email: String?) {
        //get the front two and the back content
        val sPre = if (!email.isNullOrEmpty() && email.length > 2) {
            // Prefixes longer than two characters keep their first two. A value of two characters
            // or fewer gets an empty prefix.
            email.substring(0, 2)
        } else {
            ""
        }

        // The suffix runs from the last dot to the end, dot included. For example, abxyz.io is
        // shown as ab***@***.io, and a value with no dot ends with @***.
        val sLast = if (!email.isNullOrEmpty() && email.lastIndexOf(".") != -1) {
            email.subSequence(email.lastIndexOf("."), email.length)
        } else {
            ""
        }

        findViewById<TextView>(R.id.tv_email).text = "$sPre***@***$sLast"
    }

    /**
     * Seconds left before another email code can be requested. It is reset to the constant each
     * time a countdown starts.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME
    /**
     * A non-null timer means a countdown is running, and this blocks a second timer from starting.
     */
    private var mTimer: Timer? = null
    private fun startTimer() {
        if (mTimer == null) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            // The send button stays disabled until the countdown passes zero.
            findViewById<TextView>(R.id.tv_send_email_code).isEnabled = false
            findViewById<TextView>(R.id.tv_send_email_code).text =
                String.format(getString(R.string.resend_time_down), reSendTime)
            mTimer = Timer()
            // The first tick comes one second after scheduling, then one every second. Starting
            // from N, the label counts N, N-1 and so on down to 0, and the next tick re-enables
            // the button, so it stays disabled for about N+1 seconds.
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The value is decremented and read on the UI thread inside `runOnUiThread`.
                    runOnUiThread {
                        reSendTime--
                        if (reSendTime >= 0) {
                            findViewById<TextView>(R.id.tv_send_email_code).text =
                                String.format(getString(R.string.resend_time_down), reSendTime)
                        } else {
                            // The countdown stops at the first negative value, and cancelTimer
                            // clears mTimer so a later send can start a new countdown.
                            findViewById<TextView>(R.id.tv_send_email_code).isEnabled = true
                            findViewById<TextView>(R.id.tv_send_email_code).text = getString(R.string.get_verify_code)
                            cancelTimer()
                        }
                    }
                }

            }, 1000, 1000)
        }
    }

    /**
     * Setting the timer back to null lets startTimer run again. Calling this with no timer running
     * does nothing.
     */
    private fun cancelTimer() {
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * Cancelling here stops ticks from touching views after the activity is destroyed.
     */
    override fun onDestroy() {
        cancelTimer()
        super.onDestroy()
    }

    /**
     * The email code request uses type 1 with the email as the account. The loading dialog is
     * closed in doFinally whether the request succeeds or fails.
     */
    private fun sendVerifyCode(account: String?) {
        showLoadingDialog()
        val json = JsonObject()
        json.addProperty("type", 1)
        json.addProperty("account", account)
        MemberHttpManager.getApiService().sendVerifyCode(json).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@LoginAuthActivity, getString(R.string.send_email_code))
                    // The countdown starts only after the server accepts the request, so a failed
                    // send leaves the button enabled.
                    startTimer()
                }

            })
    }

    /**
     * Submits the login code with both codes. An empty string is sent for a hidden row, because
     * init() reads the field as typed.
     */
    private fun loginCodeLogin(login_code: String, google_code: String, email: String) {
        // Disabling confirm blocks double submits. doFinally re-enables it, while the loading
        // dialog is closed separately in each callback.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        showLoadingDialog()
        val json = JsonObject()
        json.addProperty("login_code", login_code)
        json.addProperty("google_code", google_code)
        json.addProperty("email_code", email)
        MemberHttpManager.getApiService().googleCodeLogin(json).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { findViewById<TextView>(R.id.tv_confirm).isEnabled = true }
            .subscribe(object : ResponseObserver<UserBean>() {
                override fun onSuccess(t: UserBean?) {
                    dismissLoadingDialog()
                    // A user who has not set up security questions is sent to QuestionSafeActivity
                    // with the login secret, and this screen closes.
                    if (t != null && !t.is_verify_question()) {
                        QuestionSafeActivity.start(this@LoginAuthActivity, t.loginSecret, t)
                        finish()
                    } else {
                        // From here a null user is still stored, and the currency falls back to
                        // USD.
                        UserInfo.getInstance().userInfo = t
                        SystemCenter.getInstance().setCurrency(t?.props?.currency ?: "USD")
                        val uid = t?.id ?: ""
                        // The flag is read per user id with a default of true, and
                        // showNextActivity sets it to false.
                        val isFirstOpen = SPUtils.getInstance(uid).getBoolean("sp_first_login", true)
                        // On a first login with no cached fee, the fee is fetched first. That path
                        // goes straight to loginSuccess, so userApi is not called.
                        if (isFirstOpen && SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                            getActiveFee(t)
                            return
                        }
                        userApi(t)
                    }
                }

                // Only an ApiException reaches setCodeError for field-level messages.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    dismissLoadingDialog()
                    if (e is ApiException) {
                        setCodeError(e)
                    }
                }
            })
    }

    /**
     * Matches the error key in e.data. An authenticator or email code error marks the matching
     * field in red with the server message, and any other key leaves the screen unchanged here.
     */
    private fun setCodeError(e: ApiException) {
        when (e.data) {
            "api.user.verified_google_code.error" -> {
                findViewById<TextView>(R.id.tv_google_code_error).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_google_code_error).text = e.msg
                findViewById<LinearLayout>(R.id.ll_google_edit)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            }
            "api.user.verified_email_code.error" -> {
                findViewById<TextView>(R.id.tv_email_code_error).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_email_code_error).text = e.msg
                findViewById<EditText>(R.id.edt_email_code)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            }
            "api.invalid.secret.err" -> {
                // An invalid secret means the login code can no longer be used, so every activity
                // is closed and the flow restarts at LoginActivity.
                showToast(this, getString(R.string.plz_relogin))
                ActivityCollector.finishAll()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
    }

    /**
     * IM login when a token is present
     */
    private fun loginSuccess(t: UserBean?) {
        // The IM login runs only when the user has a non-empty IM token. Otherwise the next screen
        // opens directly.
        if (!t?.im_token.isNullOrEmpty()) {
            loginIM(t?.im_username, t?.im_token, t)
        } else {
            showNextActivity(t)
        }
    }

    //get Activation Fee
    private fun getActiveFee(userBean: UserBean?) {
        // Asks the system config for activate_cost and stores the result in SystemCenter before
        // moving on.
        showLoadingDialog()
        HttpManager.getApiService().sysConfig("activate_cost").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // A missing or JSON-null data field gives null here instead of throwing.
                    val activeFee: String? = t.get("data")?.takeIf { !it.isJsonNull }?.asString
                    // A null or empty fee falls back to 120.
                    SystemCenter.getInstance().activeFee = if (activeFee.isNullOrEmpty()) "120" else activeFee
                    loginSuccess(userBean)
                }

                // A failed fee request still continues the login, so the fee cannot block entry.
                override fun onError(e: Throwable) {
                    loginSuccess(userBean)
                }
            })
    }

    //get exchange api
    private fun userApi(userBean: UserBean?) {
        // Loads the user's exchange API list into UserInfo before moving on.
        showLoadingDialog()
        HttpManager.getApiService().getApi().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<APIBean>>() {
                override fun onSuccess(t: List<APIBean>?) {
                    UserInfo.getInstance().refreshExchangeApi(t)
                    loginSuccess(userBean)
                }

                // A failure continues the login without refreshing the exchange APIs.
                override fun onError(e: Throwable) {
                    loginSuccess(userBean)
                }
            })
    }

    /**
     * Keeps confirm enabled only while every visible code field has non-blank text.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            val emailCode = findViewById<EditText>(R.id.edt_email_code).text.toString().trim()
            val googleCode = findViewById<EditText>(R.id.edt_google_code).text.toString().trim()
            // A hidden row always counts as filled, which matches the check in the confirm
            // handler.
            val res1 = if (findViewById<LinearLayout>(R.id.ll_email_code).visibility == View.VISIBLE && emailCode.isEmpty()) {
                false
            } else {
                true
            }

            val res2 = if (findViewById<LinearLayout>(R.id.ll_google_code).visibility == View.VISIBLE && googleCode.isEmpty()) {
                false
            } else {
                true
            }
            findViewById<TextView>(R.id.tv_confirm).isEnabled = res1 && res2
        }

    }

    private fun showNextActivity(bean: UserBean?) {
        // The server's language, when present, is saved and applied before the next screen starts.
        if (bean?.props?.lang?.isNotEmpty() == true) {
            SPUtils.getInstance().put("sp_app_language", bean.props?.lang!!)
            LanguageUtils.applyLanguage(AppUtil.getLanguageLocal(bean.props?.lang))
        }

        // Closes the first login screen left on the back stack, if it is still open.
        ActivityCollector.getActivity(LoginActivity::class.java)?.finish()
        val uid = bean?.id ?: ""
        // On a first login the flag is cleared before opening WelcomeActivity, so later logins go
        // to MainActivity.
        if (SPUtils.getInstance(uid).getBoolean("sp_first_login", true)) {
            SPUtils.getInstance(uid).put("sp_first_login", false)
            startActivity(Intent(this, WelcomeActivity::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    /**
     * All three outcomes end in showNextActivity, so an IM failure never blocks the app login.
     * Only a success saves the IM account and token and sets up notifications.
     */
    private fun loginIM(username: String?, token: String?, bean: UserBean?) {
        //login im
        NimUIKit.login(LoginInfo(username, token), object : RequestCallback<LoginInfo> {
            // The loading dialog from getActiveFee or userApi is closed here, after the IM result
            // arrives.
            override fun onSuccess(param: LoginInfo?) {
                Log.d("nim", "login success: " + param?.account)
                dismissLoadingDialog()
                DemoCache.setAccount(username)
                Preferences.saveUserAccount(username)
                Preferences.saveUserToken(token)
                initNotificationConfig()
                showNextActivity(bean)
            }

            override fun onFailed(code: Int) {
                Log.e("nim", "login failed: $code")
                dismissLoadingDialog()
                showNextActivity(bean)
            }

            override fun onException(exception: Throwable?) {
                Log.e("nim", "login error: ${exception?.message}")
                dismissLoadingDialog()
                showNextActivity(bean)
            }

        })
    }

    /**
     * Applies the saved notification switch and status bar settings to the IM client after login.
     */
    private fun initNotificationConfig() {
        // init notify
        NIMClient.toggleNotification(UserPreferences.getNotificationToggle())
        var statusBarNotificationConfig = UserPreferences.getStatusConfig()
        // With no saved status config, the config from DemoCache is used and saved, so later
        // logins read it from the preferences.
        if (statusBarNotificationConfig == null) {
            statusBarNotificationConfig = DemoCache.getNotificationConfig()
            UserPreferences.setStatusConfig(statusBarNotificationConfig)
        }
        // apply notify bar
        NIMClient.updateStatusBarNotificationConfig(statusBarNotificationConfig)
    }
}

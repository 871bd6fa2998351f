/*
 * Runs a second-factor check before a sensitive account action, which is picked by the VerifyScene
 * extra. It always collects an email code and, depending on the scene and the cached user, also a
 * trade password, an SMS code and an authenticator code. The companion start methods put the
 * scene, a request payload and an optional UserBean into the intent. init reads them back, decides
 * which input rows are visible, and wires the confirm button to one submit method per scene. Each
 * submit method calls an Rx API; on success it updates the cached UserInfo and closes this and
 * related screens through ActivityCollector, and on ApiException setCodeError shows the server's
 * error. Two Timer countdowns limit how often email and SMS codes can be resent, and both are
 * cancelled in onDestroy.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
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
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.TeamService
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.CircleHomeActivity
import com.elmevex.royalq.circle.CircleSetActivity
import com.elmevex.royalq.coin.AddWithdrawalAddressActivity
import com.elmevex.royalq.coin.CoinOutActivity
import com.elmevex.royalq.coin.TransferActivity
import com.elmevex.royalq.login.activity.FundPwdActivity
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.activity.WelcomeActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.AddAddressRequest
import com.elmevex.royalq.module.EditAddressBean
import com.elmevex.royalq.module.EditAddressRequest
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.module.MobileUpdateRequest
import com.elmevex.royalq.module.QuitGroupBean
import com.elmevex.royalq.module.ResetPwdBean
import com.elmevex.royalq.module.SetQuestionRequest
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.module.WithDrawRequest
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.showToast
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
import java.io.Serializable
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import net.gardavex.nim.DemoCache
import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.config.preference.UserPreferences
import net.gardavex.nim.login.LogoutHelper

/**
 * 身份验证
 */
class VerifyActivity : BaseSwipeActivity() {

    /**
     * Read once in init from EXTRA_TYPE. It decides which rows are visible, which submit method
     * confirm calls, and how setCodeError reacts. If the extra is missing it stays null, and
     * confirm then falls into the empty else branch and does nothing.
     */
    var scene: VerifyScene? = null
    /**
     * Non-null only while the email resend countdown runs. startTimer checks it and returns early,
     * so a second successful send during a countdown neither restarts nor duplicates the timer.
     */
    private var mTimer: Timer? = null
    /**
     * The SMS countdown's own timer, kept separate from mTimer so the email and SMS countdowns run
     * independently.
     */
    private var mSmsTimer: Timer? = null
    /**
     * Seconds left in the email countdown. startTimer resets it to the constant each time, and
     * only the UI-thread timer task decrements it.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME
    /**
     * Seconds left in the SMS countdown, handled by startSmsTimer in the same way as reSendTime.
     */
    private var reSmsSendTime = Constants.SMS_RESEND_TIME

    override fun getLayoutId(): Int {
        return R.layout.activity_verify
    }

    /**
     * Every click and focus listener is attached here. The bindGoogle value computed below is
     * captured by the confirm and reset-option lambdas, so it stays fixed for the life of the
     * activity.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // A missing extra gives null. An extra of another type makes the cast throw
        // ClassCastException.
        scene = intent?.getSerializableExtra(EXTRA_TYPE) as VerifyScene?
        val bindGoogle = if (scene == VerifyScene.SET_QUESTION) {
            val data = intent?.getSerializableExtra(EXTRA_EXTRA) as UserBean?
            data?.google_bind ?: (UserInfo.instance.userBean?.google_bind == true)
        } else UserInfo.instance.userBean?.google_bind == true
        setUserEmailAddress()
        // This visibility is more than cosmetic: textWatcher reads it to decide whether an
        // authenticator code is needed before confirm is enabled.
        if (bindGoogle) {
            findViewById<View>(R.id.ll_google_code).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.ll_google_code).visibility = View.GONE
        }
        // Only WITHDRAW shows the trade password row and, when the user has a mobile number, the
        // SMS row. Other scenes hide both, so textWatcher and the confirm checks ignore them.
        if (scene == VerifyScene.WITHDRAW) {
            findViewById<View>(R.id.ll_trade_pwd).visibility = View.VISIBLE
            // A fund_pwd_set of false or null shows the "set" label; only true shows the "reset"
            // label. Both labels open FundPwdActivity through the click handler below.
            if (UserInfo.instance.userBean?.fund_pwd_set != true) {
                findViewById<TextView>(R.id.tv_fund_set).text = getString(R.string.trade_pwd_set)
            } else {
                findViewById<TextView>(R.id.tv_fund_set).text = getString(R.string.reset_trade_pwd)
            }
            val mobile = UserInfo.instance.userBean?.mobile
            // Uses the same null-or-empty test as the confirm check, so a user without a mobile
            // number never sees the SMS row and is never asked for an SMS code.
            if (mobile.isNullOrEmpty()) {
                findViewById<View>(R.id.ll_mobile_code).visibility = View.GONE
            } else {
                findViewById<View>(R.id.ll_mobile_code).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_phone).text = OtherUtils.getMaskMobile(UserInfo.instance.userBean?.mobile)
            }
        } else {
            findViewById<View>(R.id.ll_trade_pwd).visibility = View.GONE
            findViewById<View>(R.id.ll_mobile_code).visibility = View.GONE
        }
        // One shared watcher recomputes the confirm button's enabled state from all three fields,
        // not just the one that changed. The SMS field has no watcher and is checked only when
        // confirm is tapped.
        findViewById<EditText>(R.id.edt_email_code).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_trade_pwd).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_google_code).addTextChangedListener(textWatcher)
        // Focusing a field undoes what setCodeError did: it hides the error text and restores the
        // normal border. The email border sits on the EditText itself, while the trade and Google
        // borders sit on their wrapping LinearLayouts, matching the views setCodeError turns red.
        findViewById<EditText>(R.id.edt_email_code).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_email_code_error).visibility = View.GONE
                findViewById<EditText>(R.id.edt_email_code).setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }
        findViewById<EditText>(R.id.edt_trade_pwd).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_trade_pwd_error).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_trade_edit).setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }
        findViewById<EditText>(R.id.edt_google_code).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_google_code_error).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_google_edit).setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }
        // Picks the email the same way setUserEmailAddress does, so the code is sent to the
        // address shown masked on screen.
        findViewById<View>(R.id.tv_send_email_code).setOnClickListener {
            var email = if (scene == VerifyScene.SET_QUESTION) {
                val data = intent?.getSerializableExtra(EXTRA_EXTRA) as UserBean?
                data?.email ?: UserInfo.instance.userBean?.email
            } else UserInfo.instance.userBean?.email
            sendVerifyCode(email)
        }
        // Re-reads the cached mobile number on each tap and does nothing if it is now missing.
        findViewById<View>(R.id.tv_send_sms_code).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val mobile = UserInfo.instance.userBean?.mobile
            if (mobile.isNullOrEmpty()) return@setOnClickListener
            sendMobileCode(mobile)
        }
        // Pastes the first clipboard item's text into the authenticator field. No clip, or null or
        // empty text, leaves the field unchanged.
        findViewById<View>(R.id.tv_paste).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = clipboardManager.primaryClip
            val copy = clipData?.getItemAt(0)?.text?.toString()
            if (copy.isNullOrEmpty()) return@setOnClickListener
            findViewById<EditText>(R.id.edt_google_code).setText(copy)
        }
        // setFundPwd later closes this FundPwdActivity through ActivityCollector once the fund
        // password has been set.
        findViewById<View>(R.id.tv_fund_set).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, FundPwdActivity::class.java))
        }
        // Opens the in-app web page for users who cannot use their verification methods, adding
        // whether Google is bound as an extra query part.
        findViewById<View>(R.id.tv_verify_unavailable).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(
                this,
                "https://ssr.service.example/safety/resetOption",
                null,
                null,
                true,
                "&isGoogleCode=${bindGoogle}"
            )
        }
        // Checks inputs in a fixed order and stops at the first problem with a toast: trade
        // password (WITHDRAW only), email code, SMS code (WITHDRAW with a mobile number only),
        // then authenticator code (when bound). For example, a WITHDRAW user with a mobile number
        // who filled in only the email code gets the trade password toast.
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val tradePwd = findViewById<EditText>(R.id.edt_trade_pwd).text.trim().toString()
            if (scene == VerifyScene.WITHDRAW && tradePwd.isEmpty()) {
                showToast(getString(R.string.plz_trade_pwd))
                return@setOnClickListener
            }
            val emailCode = findViewById<EditText>(R.id.edt_email_code).text.trim().toString()
            if (emailCode.isEmpty()) {
                showToast(getString(R.string.plz_email_code))
                return@setOnClickListener
            }
            val smsCode = findViewById<EditText>(R.id.edt_sms_code).text.trim().toString()
            if (scene == VerifyScene.WITHDRAW) {
                val mobile = UserInfo.instance.userBean?.mobile
                if (!mobile.isNullOrEmpty() && smsCode.isEmpty()) {
                    showToast(getString(R.string.plz_sms_code))
                    return@setOnClickListener
                }
            }
            val googleCode = findViewById<EditText>(R.id.edt_google_code).text.trim().toString()
            if (bindGoogle && googleCode.isEmpty()) {
                showToast(getString(R.string.plz_google_code))
                return@setOnClickListener
            }
            // Each branch casts EXTRA_DATA to the type the caller of start must have passed for
            // that scene. A missing extra gives null, and most submit methods then return without
            // sending anything.
            when (scene) {
                VerifyScene.WITHDRAW -> {
                    val withDrawRequest = intent?.getSerializableExtra(EXTRA_DATA) as WithDrawRequest?
                    withdraw(withDrawRequest, tradePwd, emailCode, googleCode, smsCode)
                }

                VerifyScene.ADD_ADDRESS -> {
                    val addAddressRequest = intent?.getSerializableExtra(EXTRA_DATA) as AddAddressRequest?
                    addAddress(addAddressRequest, emailCode, googleCode)
                }

                VerifyScene.EDIT_ADDRESS -> {
                    val bean = intent?.getSerializableExtra(EXTRA_DATA) as EditAddressBean?
                    editAddress(bean, emailCode, googleCode)
                }

                // A missing EXTRA_DATA defaults to false, so the request is still sent with white
                // set to false.
                VerifyScene.WHITE -> {
                    val white = intent?.getSerializableExtra(EXTRA_DATA) as Boolean? ?: false
                    infoSetting(white, emailCode, googleCode)
                }

                VerifyScene.DISMISS_CIRCLE -> {
                    val quitBean = intent?.getSerializableExtra(EXTRA_DATA) as QuitGroupBean?
                    quitGroup(quitBean, emailCode, googleCode)
                }

                VerifyScene.RESET_PASSWORD -> {
                    val bean = intent?.getSerializableExtra(EXTRA_DATA) as ResetPwdBean?
                    updatePwd(bean, emailCode, googleCode)
                }

                VerifyScene.RESET_FUND_PWD -> {
                    val bean = intent?.getSerializableExtra(EXTRA_DATA) as String?
                    setFundPwd(bean, emailCode, googleCode)
                }

                // The codes are written into the caller's request object before sending. Whether
                // the UserBean extra is present decides whether setUserProblems completes a login
                // or just updates the cached user.
                VerifyScene.SET_QUESTION -> {
                    val bean = intent?.getSerializableExtra(EXTRA_DATA) as SetQuestionRequest?
                    val userBean = intent?.getSerializableExtra(EXTRA_EXTRA) as UserBean?
                    bean?.email_code = emailCode
                    bean?.google_code = googleCode
                    setUserProblems(bean, userBean)
                }

                // Both scenes send the same request to the same endpoint. updateMobile uses scene
                // afterwards to choose which screen to close.
                VerifyScene.BIND_MOBILE, VerifyScene.RESET_MOBILE -> {
                    val mobileBean = intent?.getSerializableExtra(EXTRA_DATA) as MobileUpdateRequest?
                    mobileBean?.email_code = emailCode
                    mobileBean?.google_code = googleCode
                    updateMobile(mobileBean)
                }

                else -> {}
            }
        }
    }

    private fun setUserEmailAddress() {
        var email = if (scene == VerifyScene.SET_QUESTION) {
            val data = intent?.getSerializableExtra(EXTRA_EXTRA) as UserBean?
            data?.email ?: UserInfo.instance.userBean?.email
        } else UserInfo.instance.userBean?.email
        val alphabet = if (!email.isNullOrEmpty()) {
            if (email.length > 2) {
                email.substring(0, 2)
            } else ""
        } else ""
        val beta = if (!email.isNullOrEmpty() && email.lastIndexOf(".") != -1) {
            email.subSequence(email.lastIndexOf("."), email.length)
        } else ""
        findViewById<TextView>(R.id.tv_email).text = "$alphabet***@***$beta"
    }

    /**
     * Enables confirm only when the email code is non-empty and every visible trade or Google row
     * has content; hidden rows are ignored. Example: in WITHDRAW without Google, an email code
     * plus a trade password enables it, and clearing the password disables it again.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            val edtEmailCode = findViewById<EditText>(R.id.edt_email_code).text.trim().toString()
            val edtTradePwd = findViewById<EditText>(R.id.edt_trade_pwd).text.trim().toString()
            val edtGoogleCode = findViewById<EditText>(R.id.edt_google_code).text.trim().toString()
            val tradeVisible = findViewById<LinearLayout>(R.id.ll_trade_pwd).visibility == View.VISIBLE
            val googleVisible = findViewById<LinearLayout>(R.id.ll_google_code).visibility == View.VISIBLE
            findViewById<TextView>(R.id.tv_confirm).isEnabled =
                    edtEmailCode.isNotEmpty() && !(tradeVisible && edtTradePwd.isEmpty()) && !(googleVisible && edtGoogleCode.isEmpty())
        }

    }

    /**
     * These keys are the contract between both start overloads and the reads in init,
     * setUserEmailAddress and the confirm handler.
     */
    companion object {

        const val EXTRA_DATA = "EXTRA_DATA"
        const val EXTRA_EXTRA = "EXTRA_EXTRA"
        const val EXTRA_TYPE = "EXTRA_TYPE"

        /**
         * For callers that need no result. In this case the result codes set by updateMobile and
         * setCodeError reach no one.
         */
        fun start(
            context: Context,
            scene: VerifyScene,
            request: Serializable,
            extra: Serializable? = null
        ) {
            val intent = Intent(context, VerifyActivity::class.java)
            intent.putExtra(EXTRA_TYPE, scene)
            intent.putExtra(EXTRA_DATA, request)
            intent.putExtra(EXTRA_EXTRA, extra)
            context.startActivity(intent)
        }

        /**
         * For callers that need a result. updateMobile returns RESULT_OK; setCodeError returns
         * RESULT_CANCELED with "data" and "msg" extras for errors that this screen does not show
         * inline.
         */
        fun start(
            activity: Activity,
            scene: VerifyScene,
            request: Serializable,
            requestCode: Int,
            extra: Serializable? = null
        ) {
            val intent = Intent(activity, VerifyActivity::class.java)
            intent.putExtra(EXTRA_TYPE, scene)
            intent.putExtra(EXTRA_DATA, request)
            intent.putExtra(EXTRA_EXTRA, extra)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Starts the email resend countdown, which only sendVerifyCode calls after a successful send.
     * With a constant of N, the label shows N right away, then one less each second down to 0; on
     * the next tick the value goes negative, the button is re-enabled and the timer is cancelled,
     * so the button stays locked for about N+1 seconds.
     */
    private fun startTimer() {
        if (mTimer != null) return
        reSendTime = Constants.EMAIL_RESEND_TIME
        findViewById<TextView>(R.id.tv_send_email_code).isEnabled = false
        findViewById<TextView>(R.id.tv_send_email_code).text = String.format(getString(R.string.resend_time_down), reSendTime)
        mTimer = Timer()
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                // The decrement, all view changes and cancelTimer run on the UI thread.
                runOnUiThread {
                    reSendTime -= 1
                    if (reSendTime >= 0) {
                        findViewById<TextView>(R.id.tv_send_email_code).text = String.format(getString(R.string.resend_time_down), reSendTime)
                    } else {
                        findViewById<TextView>(R.id.tv_send_email_code).isEnabled = true
                        findViewById<TextView>(R.id.tv_send_email_code).text = getString(R.string.get_verify_code)
                        cancelTimer()
                    }
                }
            }
        }, 1000, 1000)
    }

    /**
     * Setting the field back to null is what lets startTimer start a new countdown after this one.
     */
    private fun cancelTimer() {
        if (null != mTimer) {
            mTimer?.cancel()
            mTimer = null
        }
    }

    /**
     * Requests an email code with type 1. The countdown starts only on success. doFinally closes
     * the loading dialog whether the request succeeds or fails.
     */
    private fun sendVerifyCode(account: String?) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", 1)
        jsonObject.addProperty("account", account)
        MemberHttpManager.getApiService().sendVerifyCode(jsonObject).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle<JsonObject>()).doFinally { dismissLoadingDialog() }.subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        showToast(getString(R.string.send_email_code))
                        startTimer()
                    }
                })
    }

    /**
     * Same countdown as startTimer, but it drives the SMS button and uses its own timer and
     * counter, so an email countdown in progress does not block an SMS one.
     */
    private fun startSmsTimer() {
        if (mSmsTimer != null) return
        reSmsSendTime = Constants.SMS_RESEND_TIME
        findViewById<TextView>(R.id.tv_send_sms_code).isEnabled = false
        findViewById<TextView>(R.id.tv_send_sms_code).text = String.format(getString(R.string.resend_time_down), reSmsSendTime)
        mSmsTimer = Timer()
        mSmsTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    reSmsSendTime -= 1
                    if (reSmsSendTime >= 0) {
                        findViewById<TextView>(R.id.tv_send_sms_code).text = String.format(getString(R.string.resend_time_down), reSmsSendTime)
                    } else {
                        findViewById<TextView>(R.id.tv_send_sms_code).isEnabled = true
                        findViewById<TextView>(R.id.tv_send_sms_code).text = getString(R.string.get_verify_code)
                        cancelSmsTimer()
                    }
                }
            }
        }, 1000, 1000)
    }

    /**
     * Setting the field to null lets startSmsTimer start again.
     */
    private fun cancelSmsTimer() {
        if (null != mSmsTimer) {
            mSmsTimer?.cancel()
            mSmsTimer = null
        }
    }

    /**
     * Requests an SMS code with type 2. Unlike the email path, success shows no toast and only
     * starts the SMS countdown.
     */
    private fun sendMobileCode(mobile: String?) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", 2)
        jsonObject.addProperty("account", mobile)
        MemberHttpManager.getApiService().sendMobileCode(jsonObject).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle<JsonObject>()).doFinally { dismissLoadingDialog() }.subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        startSmsTimer()
                    }
                })
    }

    /**
     * Sends the withdrawal as JSON. The asset is fixed to USDT, and tranId is the current time in
     * milliseconds, so every submit carries a new id. emailCode and fundCode are always included;
     * the Google and SMS codes are added only when non-empty.
     */
    private fun withdraw(
        withDrawRequest: WithDrawRequest?,
        fundPwd: String?,
        emailCode: String?,
        googleCode: String? = null,
        smsCode: String? = null
    ) {
        // A missing request returns before the button is disabled or the loading dialog is shown,
        // so no cleanup is needed.
        if (withDrawRequest == null) return
        // Confirm stays disabled until doFinally re-enables it, which blocks a second withdrawal
        // while this one is in flight.
        findViewById<TextView>(R.id.tv_confirm)?.isEnabled = false
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", UserInfo.instance.userBean?.id)
        jsonObject.addProperty("asset", "USDT")
        jsonObject.addProperty("chain", withDrawRequest.chain)
        jsonObject.addProperty("amount", withDrawRequest.amount)
        jsonObject.addProperty("to", withDrawRequest.to)
        jsonObject.addProperty("tranId", System.currentTimeMillis().toString())
        jsonObject.addProperty("emailCode", emailCode)
        jsonObject.addProperty("fundCode", fundPwd)
        if (!googleCode.isNullOrEmpty()) jsonObject.addProperty("googleCode", googleCode)
        if (!smsCode.isNullOrEmpty()) jsonObject.addProperty("mobileCode", smsCode)
        HttpManager.getApiService().withdraw(jsonObject).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle<JsonObject>())
                .doFinally {
                    dismissLoadingDialog()
                    findViewById<TextView>(R.id.tv_confirm)?.isEnabled = true
                }.subscribe(object : DefaultObserver<JsonObject>() {
                    // Closes the withdrawal and transfer screens if they are open, so the user
                    // lands below the whole withdrawal flow.
                    override fun onSuccess(t: JsonObject) {
                        showToast(getString(R.string.coin_out_success))
                        ActivityCollector.getActivity(CoinOutActivity::class.java)?.finish()
                        ActivityCollector.getActivity(TransferActivity::class.java)?.finish()
                        finish()
                    }

                    // The base observer's handling runs first; after that, only server
                    // ApiExceptions are mapped onto the fields.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is ApiException) {
                            setCodeError(e)
                        }
                    }
                })
    }

    /**
     * Writes the codes into the request object read from the intent, then sends that same object.
     * On success it also closes the screen where the address was entered.
     */
    private fun addAddress(request: AddAddressRequest?, emailCode: String?, googleCode: String? = null) {
        if (request == null) return
        request.emailCode = emailCode
        request.googleCode = googleCode
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        HttpManager.getApiService().addAddress(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle<JsonObject>()).doFinally {
                    dismissLoadingDialog()
                    findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                }.subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        showToast(getString(R.string.success))
                        ActivityCollector.getActivity(AddWithdrawalAddressActivity::class.java)?.finish()
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is ApiException) {
                            setCodeError(e)
                        }
                    }
                })
    }

    /**
     * Sends the flag under the "white" key of the info map together with the codes.
     */
    private fun infoSetting(white: Boolean, emailCode: String?, googleCode: String? = null) {
        showLoadingDialog()
        val map = HashMap<String, Any>()
        map["white"] = white
        MemberHttpManager.getApiService().infoSetting(InfoRequest(map, emailCode, googleCode)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle<JsonObject>()).doFinally { dismissLoadingDialog() }.subscribe(object : DefaultObserver<JsonObject>() {
                    // Mirrors the saved flag into the cached user's props.info, creating the map
                    // if it is null, and persists it with updateUserInfo. If the user or props is
                    // null, the safe calls skip the local update, but the toast and finish still
                    // happen.
                    override fun onSuccess(t: JsonObject) {
                        if (UserInfo.instance.userBean?.props?.info == null) {
                            UserInfo.instance.userBean?.props?.info = HashMap()
                        }
                        UserInfo.instance.userBean?.props?.info?.put("white", white)
                        UserInfo.instance.updateUserInfo()
                        showToast(getString(R.string.success))
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is ApiException) {
                            setCodeError(e)
                        }
                    }
                })
    }

    /**
     * Only the non-null fields of the bean go into the JSON patch, so fields the caller left null
     * are not sent. The ids travel separately in EditAddressRequest.
     */
    private fun editAddress(editBean: EditAddressBean?, emailCode: String?, googleCode: String? = null) {
        if (editBean == null) return
        val jsonObject = JsonObject()
        editBean.white?.let { jsonObject.addProperty("white", it) }
        editBean.tag?.let { jsonObject.addProperty("tag", it) }
        editBean.address?.let { jsonObject.addProperty("address", it) }
        editBean.mark?.let { jsonObject.addProperty("mark", it) }
        val request = EditAddressRequest(editBean.ids, jsonObject, emailCode, googleCode)
        request.emailCode = emailCode
        request.googleCode = googleCode
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        HttpManager.getApiService().editAddress(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<JsonObject>()).doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.success))
                    ActivityCollector.getActivity(AddWithdrawalAddressActivity::class.java)?.finish()
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (e is ApiException) {
                        setCodeError(e)
                    }
                }
            })
    }

    /**
     * gid is sent as a Long. The authenticator code is included only when non-empty.
     */
    private fun quitGroup(quitBean: QuitGroupBean?, emailCode: String?, googleCode: String? = null) {
        if (quitBean == null) return
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("gid", quitBean.gid.toLong())
        jsonObject.addProperty("emailCode", emailCode)
        if (!googleCode.isNullOrEmpty()) jsonObject.addProperty("googleCode", googleCode)
        HttpManager.getApiService().quitGroup(jsonObject).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle<JsonObject>())
                .doFinally { dismissLoadingDialog() }.subscribe(object : DefaultObserver<JsonObject>() {
                    // After the server confirms the dismissal, a circle that has a teamId is also
                    // dismissed in the NIM team service, and its recent-contact entry is removed.
                    // dismissSuccess runs on success, failure and exception alike, so the screen
                    // always closes once the server has dismissed the circle.
                    override fun onSuccess(t: JsonObject) {
                        val teamId = quitBean.teamId
                        if (teamId.isNullOrEmpty()) dismissSuccess()
                        else {
                            NIMClient.getService(TeamService::class.java).dismissTeam(teamId)
                                    .setCallback(object : RequestCallback<Void> {
                                        override fun onSuccess(param: Void?) {
                                            val imService = NIMClient.getService(MsgService::class.java)
                                            imService.deleteRecentContact2(teamId, SessionTypeEnum.Team)
                                            dismissSuccess()
                                        }

                                        override fun onFailed(code: Int) {
                                            dismissSuccess()
                                        }

                                        override fun onException(exception: Throwable?) {
                                            dismissSuccess()
                                        }

                                    })
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is ApiException) {
                            setCodeError(e)
                        }
                    }
                })
    }

    /**
     * Shows success, then closes the circle home and circle settings screens if they are open, and
     * finally this screen.
     */
    fun dismissSuccess() {
        showToast(getString(R.string.success))
        val circleHome =
            ActivityCollector.getActivity(CircleHomeActivity::class.java) as CircleHomeActivity?
        circleHome?.finish()
        val circleSet =
            ActivityCollector.getActivity(CircleSetActivity::class.java) as CircleSetActivity?
        circleSet?.finish()
        finish()
    }

    /**
     * Both timers are cancelled before destruction so their tasks stop posting UI updates.
     */
    override fun onDestroy() {
        cancelTimer()
        cancelSmsTimer()
        super.onDestroy()
    }

    /**
     * Sends the old and new passwords with the email code, and adds google_code only when it is
     * present.
     */
    private fun updatePwd(resetPwdBean: ResetPwdBean?, emailCode: String?, googleCode: String? = null) {
        if (resetPwdBean == null) return
        showLoadingDialog()
        val json = JsonObject()
        json.addProperty("old_password", resetPwdBean.oldPassword)
        json.addProperty("new_password", resetPwdBean.newPassword)
        json.addProperty("email_code", emailCode)
        if (!googleCode.isNullOrEmpty()) json.addProperty("google_code", googleCode)
        MemberHttpManager.getApiService().updatePwd(json).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle<JsonObject>()).doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    // Ends the whole local session in this order: cached user, stored token, IM
                    // logout helper, NIM auth logout, then UserInfo logout. Finally it closes
                    // every activity and opens LoginActivity.
                    override fun onSuccess(t: JsonObject) {
                        showToast(getString(R.string.plz_relogin))
                        UserInfo.instance.setUserInfo(null)
                        Preferences.saveUserToken("")
                        LogoutHelper.logout()
                        NIMClient.getService(AuthService::class.java).logout()
                        UserInfo.instance.logout()
                        ActivityCollector.finishAll()
                        startActivity(Intent(this@VerifyActivity, LoginActivity::class.java))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is ApiException) {
                            setCodeError(e)
                        }
                    }
                })
    }

    /**
     * A null or empty new fund password returns without a request. The email code is sent under
     * verification_code.
     */
    private fun setFundPwd(fundPwd: String?, code: String?, googleCode: String? = null) {
        if (fundPwd.isNullOrEmpty()) return
        showLoadingDialog()
        val json = JsonObject()
        json.addProperty("new_password", fundPwd)
        json.addProperty("verification_code", code)
        if (!googleCode.isNullOrEmpty()) json.addProperty("google_code", googleCode)
        MemberHttpManager.getApiService().setFundPwd(json).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle<JsonObject>()).doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    // Marking fund_pwd_set true makes the WITHDRAW screen show the "reset" label
                    // next time, without reloading the user.
                    override fun onSuccess(t: JsonObject) {
                        showToast(resources.getString(R.string.set_fund_pwd_success))
                        UserInfo.instance.userBean?.fund_pwd_set = true
                        UserInfo.instance.updateUserInfo()
                        ActivityCollector.getActivity(FundPwdActivity::class.java)?.finish()
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is ApiException) {
                            setCodeError(e)
                        }
                    }
                })
    }

    /**
     * When a UserBean extra is present, its token is sent as a Bearer authorization, since that
     * user is not yet the cached one. Otherwise null is passed.
     */
    private fun setUserProblems(request: SetQuestionRequest?, userBean: UserBean?) {
        if (request == null) return
        showLoadingDialog()
        val authorization = if (userBean == null) null else "Bearer " + userBean.token
        MemberHttpManager.getApiService().setUserProblems(request, authorization).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle<JsonObject>())
                .doFinally { dismissLoadingDialog() }.subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        // Completes a login: stores the user and sets the currency, falling back
                        // to "USD". On this user's first login, if no activation fee is cached
                        // yet, it fetches the fee; otherwise it fetches the exchange API list.
                        // Both paths end in loginSuccess.
                        if (userBean != null) {
                            UserInfo.instance.setUserInfo(userBean)
                            SystemCenter.instance.setCurrency(userBean.props?.currency ?: "USD")
                            if (SPUtils.getInstance(userBean.id).getBoolean("sp_first_login", true) && SystemCenter.instance.activeFee.isNullOrEmpty()) {
                                getActiveFee(userBean)
                            } else {
                                userApi(userBean)
                            }
                        } else {
                            // Without a login bean, it marks the cached user as having verified
                            // questions, persists that, and closes the question setup screens.
                            UserInfo.instance.userBean?.is_verify_question = true
                            UserInfo.instance.updateUserInfo()
                            //移除页面
                            ActivityCollector.getActivity(QuestionSafeActivity::class.java)?.finish()
                            ActivityCollector.getActivity(QuestionSetActivity::class.java)?.finish()
                            finish()
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is ApiException) {
                            setCodeError(e)
                        }
                    }
                })
    }

    /**
     * The codes were already written into the request by the confirm handler. A missing request
     * returns silently.
     */
    private fun updateMobile(request: MobileUpdateRequest?) {
        if (request == null) return
        showLoadingDialog()
        MemberHttpManager.getApiService().mobileUpdate(request).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle<JsonObject>())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                // Stores the new number in the cached user, so the WITHDRAW scene will now show
                // the SMS row. It then closes the screen that matches the scene and returns
                // RESULT_OK to a caller that started this screen for a result.
                override fun onSuccess(t: JsonObject) {
                    UserInfo.instance.userBean?.mobile = request.new_mobile
                    UserInfo.instance.updateUserInfo()
                    if (scene == VerifyScene.RESET_MOBILE) {
                        //移除页面
                        ActivityCollector.getActivity(ResetMobileActivity::class.java)?.finish()
                    } else {
                        ActivityCollector.getActivity(MobileBindActivity::class.java)?.finish()
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (e is ApiException) {
                        setCodeError(e)
                    }
                }
            })
    }

    /**
     * Reads "data" as a string. A missing, JSON null or empty value falls back to the literal
     * default. Errors skip the base handler and still continue to loginSuccess, so a failed fee
     * lookup never stops the login.
     */
    fun getActiveFee(userBean: UserBean?) {
        showLoadingDialog()
        HttpManager.getApiService().sysConfig("activate_cost").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<JsonObject>())
            .doFinally { dismissLoadingDialog() }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    val str = t.get("data")?.takeIf { !it.isJsonNull }?.asString
                    SystemCenter.instance.activeFee = if (str.isNullOrEmpty()) "120" else str
                    loginSuccess(userBean)
                }

                override fun onError(e: Throwable) {
                    loginSuccess(userBean)
                }

            })
    }

    /**
     * On success, refreshes the cached exchange API list. On error, login continues without the
     * refresh.
     */
    fun userApi(userBean: UserBean?) {
        showLoadingDialog()
        HttpManager.getApiService().getApi().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<APIBean>>() {
                override fun onSuccess(t: List<APIBean>) {
                    UserInfo.instance.refreshExchangeApi(t)
                    loginSuccess(userBean)
                }

                override fun onError(e: Throwable) {
                    loginSuccess(userBean)
                }
            })
    }

    /**
     * The IM login is tried only when the bean has a non-empty im_token; otherwise navigation
     * happens at once.
     */
    private fun loginSuccess(t: UserBean?) {
        if (t != null && !t.im_token.isNullOrEmpty())
            loginIM(t.im_username, t.im_token, t)
        else showNextActivity(t)
    }

    /**
     * Applies the language saved in the user's props when one is present. It then reads the
     * first-login flag stored per user id, closes every activity, and opens Welcome (clearing the
     * flag) on a first login or Main otherwise. finish at the end covers this screen as well.
     */
    private fun showNextActivity(bean: UserBean?) {
        bean?.props?.lang?.let {
            if (it.isNotEmpty()) {
                SPUtils.getInstance().put("sp_app_language", it)
                LanguageUtils.applyLanguage(AppUtil.getLanguageLocal(it))
            }
        }
        val isFirst = SPUtils.getInstance(bean?.id ?: "").getBoolean("sp_first_login", true)
        ActivityCollector.finishAll()
        if (isFirst) {
            SPUtils.getInstance(bean?.id ?: "").put("sp_first_login", false)
            startActivity(Intent(this, WelcomeActivity::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    /**
     * All three callbacks close the dialog and move on to showNextActivity, so an IM failure never
     * blocks the app login. Only success saves the account and token and sets up notifications.
     */
    private fun loginIM(username: String?, token: String?, bean: UserBean?) {
        val loginInfo = LoginInfo(username, token)
        NimUIKit.login(loginInfo, object : RequestCallback<LoginInfo?> {
            override fun onSuccess(param: LoginInfo?) {
                Log.d("nim", "login success: ${param?.account}")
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
     * Applies the saved notification toggle. If no status bar config has been saved, it uses the
     * default from DemoCache and saves it, so later reads find a stored config.
     */
    private fun initNotificationConfig() {
        // 初始化消息提醒
        NIMClient.toggleNotification(UserPreferences.getNotificationToggle())
        var config = UserPreferences.getStatusConfig()
        if (null == config) {
            config = DemoCache.getNotificationConfig()
            UserPreferences.setStatusConfig(config)
        }
        NIMClient.updateStatusBarNotificationConfig(config)
    }

    /**
     * Maps the server error key in e.data to the UI. A bad email or Google code shows its message
     * under the field with a red border, which the focus listeners in init undo. A bad mobile code
     * is shown inline in WITHDRAW; otherwise it is returned as RESULT_CANCELED with data and msg.
     * A blank-password error is shown inline in WITHDRAW, returned in RESET_PASSWORD, and ignored
     * in other scenes, as are unknown keys.
     */
    fun setCodeError(e: ApiException) {
        if (e.data == "api.user.verified_email_code.error") {
            findViewById<TextView>(R.id.tv_email_code_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_email_code_error).text = e.msg
            findViewById<EditText>(R.id.edt_email_code).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
        } else if (e.data == "api.user.verified_mobile_code.error") {
            if (scene == VerifyScene.WITHDRAW) {
                findViewById<TextView>(R.id.tv_sms_code_error).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_sms_code_error).text = e.msg
                findViewById<EditText>(R.id.edt_sms_code).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            } else {
                val intent = Intent()
                intent.putExtra("data", e.data)
                intent.putExtra("msg", e.msg)
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
        } else if (e.data == "api.user.verified_google_code.error") {
            findViewById<TextView>(R.id.tv_google_code_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_google_code_error).text = e.msg
            findViewById<LinearLayout>(R.id.ll_google_edit).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
        } else if (e.data == "api.user.login.blank_pwd.error") {
            if (scene == VerifyScene.WITHDRAW) {
                findViewById<TextView>(R.id.tv_trade_pwd_error).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_trade_pwd_error).text = e.msg
            } else if (scene == VerifyScene.RESET_PASSWORD) {
                val intent = Intent()
                intent.putExtra("data", e.data)
                intent.putExtra("msg", e.msg)
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
        }
    }
}

/*
 * Binds a Google authenticator secret, taken from the launching intent, to the signed-in account
 * once the user enters an email verification code and an authenticator code. Both inputs share one
 * watcher that enables the confirm button only while both hold non-blank text. The send button
 * requests an email code, and only on success starts a Timer countdown that keeps resending
 * disabled until it runs out. Confirm posts the secret and both codes; success marks the cached
 * user as bound and closes this screen and GoogleAuthShowActivity, while an ApiException
 * highlights whichever field the server error key names.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.api.MemberHttpManager

import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_google_bind.*

import java.util.Timer
import java.util.TimerTask

class GoogleBindActivity : BaseSwipeActivity() {

    /**
     * Non-null only while a countdown runs; startTimer checks it to avoid a second Timer, and
     * cancelTimer sets it back to null so a later send can start a new one.
     */
    private var mTimer: Timer? = null
    /**
     * Seconds left before resending is allowed; reset to the constant each time a countdown
     * starts.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME

    /**
     * google验证密钥
     */
    private var googleSecret: String? = null


    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // Stays null if the activity is opened without the extra, and is then sent as null in the
        // bind request; start() is the entry point that always supplies it.
        googleSecret = intent?.getStringExtra(EXTRA_SECRET)
        setUserEmailAddress()

        // Sharing one watcher means an edit in either field recomputes the confirm state from
        // both.
        edt_email_code.addTextChangedListener(textWatcher)
        edt_google_code.addTextChangedListener(textWatcher)

        // Focusing the field clears the red error state that setCodeError applied after a failed
        // bind.
        edt_email_code.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                tv_email_code_error.visibility = View.GONE
                edt_email_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }

        // The Google code border lives on the ll_google_code container, not the EditText, matching
        // what setCodeError marks.
        edt_google_code.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                tv_google_code_error.visibility = View.GONE
                ll_google_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }

        tv_send_email_code.setOnClickListener {
            // The code is sent to the cached user's email, which may be null if no user bean is
            // loaded.
            sendVerifyCode(UserInfo.getInstance().userBean?.email)
        }

        tv_paste.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val cm: ClipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val cd: ClipData? = cm.primaryClip
            // Only the first clip item is read; an empty clipboard or a non-text item yields null,
            // and the field is left unchanged.
            var pasteString: String? = cd?.getItemAt(0)?.text?.toString()
            if (!pasteString.isNullOrEmpty()) {
                edt_google_code.setText(pasteString)
            }

        }

        tv_confirm.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Values are trimmed, so whitespace-only input counts as empty here just as it does in
            // the watcher.
            val emailCode = edt_email_code.text.toString().trim()
            if (emailCode.length == 0) {
                showToast(getString(R.string.plz_email_code))
                return@setOnClickListener
            }

            val googleCode = edt_google_code.text.toString().trim()
            if (googleCode.length == 0) {
                showToast(getString(R.string.plz_google_code))
                return@setOnClickListener
            }

            bindGoogleSecret(emailCode, googleSecret, googleCode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_google_bind
    }

    /**
     * 填写完所有需要的参数才能监听按钮是否可点击
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

        }

        // The Editable argument is ignored; both fields are reread so the result does not depend
        // on which one changed.
        override fun afterTextChanged(s: Editable?) {

            val emailCode = edt_email_code.text.toString().trim()
            val googleCode = edt_google_code.text.toString().trim()
            tv_confirm.isEnabled = emailCode.isNotEmpty() && googleCode.isNotEmpty()
        }
    }

    private fun setUserEmailAddress() {
        val email = UserInfo.getInstance().userBean?.email
        val email_s = if (email.isNullOrEmpty() || email.length <= 2) {
            ""
        } else {
            email.substring(0, 2)
        }

        val email_e = if (email.isNullOrEmpty() || email.lastIndexOf(".") == -1) {
            ""
        } else {
            email.subSequence(email.lastIndexOf("."), email.length)
        }

        tv_email.text = email_s + "***@***" + email_e
    }

    private fun startTimer() {
        // While a countdown is running, a repeated call is a no-op.
        if (null == mTimer) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            tv_send_email_code.isEnabled = false
            tv_send_email_code.text = String.format(getString(R.string.resend_time_down), reSendTime)
            mTimer = Timer()
            // The task runs on the Timer thread; the counter and view updates go through
            // runOnUiThread. First tick is after 1 s: the label reads 180 at
            // start, 0 after 180 ticks, and the button is re-enabled on tick 181, when reSendTime
            // becomes -1.
            mTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // The counter is only changed inside runOnUiThread, so the main thread is
                        // its sole writer.
                        reSendTime--
                        if (reSendTime >= 0) {
                            tv_send_email_code.text =
                                String.format(getString(R.string.resend_time_down), reSendTime)
                        } else {
                            tv_send_email_code.isEnabled = true
                            tv_send_email_code.text = getString(R.string.get_verify_code)
                            // Cancelling from inside the task stops further ticks and clears
                            // mTimer for the next send.
                            cancelTimer()
                        }
                    }
                }
            }, 1000L, 1000L)
        }
    }

    private fun cancelTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    override fun onDestroy() {
        // Stops the countdown so no tick posts view updates after the activity is destroyed.
        cancelTimer()
        super.onDestroy()
    }

    /**
     * 发送验证码
     */
    private fun sendVerifyCode(account: String?) {
        showLoadingDialog()
        val params = JsonObject()
        params.addProperty("type", 1)
        params.addProperty("account", account)
        // The request runs on the IO scheduler, results arrive on the main thread, and
        // bindToLifecycle ties the subscription to this activity; doFinally dismisses the dialog
        // after success or failure alike.
        MemberHttpManager.getApiService().sendVerifyCode(params).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.send_email_code))
                    // The countdown starts only after the server accepts the send, so a failed
                    // request leaves the button usable.
                    startTimer()
                }
            })
    }

    /**
     * 绑定时禁掉按钮防止快速点击发送多次绑定请求
     */
    private fun bindGoogleSecret(emailCode: String, secret: String?, code: String) {
        // doFinally re-enables the button whether the request succeeds or fails.
        tv_confirm.isEnabled = false
        showLoadingDialog()
        val params = JsonObject()
        params.addProperty("secret", secret)
        params.addProperty("code", code)
        params.addProperty("email_code", emailCode)

        MemberHttpManager.getApiService().bindGoogleSecret(params).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).compose(this.bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                tv_confirm.isEnabled = true
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.bind_google_success))

                    // The bound flag is set on the cached user bean before updateUserInfo is
                    // called.
                    UserInfo.getInstance().userBean?.google_bind = true
                    UserInfo.getInstance().updateUserInfo()
                    val activity: Activity? =
                        ActivityCollector.getActivity(GoogleAuthShowActivity::class.java)
                    activity?.finish()

                    finish()
                }

                override fun onError(e: Throwable) {
                    // Base error handling runs first; an ApiException is additionally routed to
                    // setCodeError.
                    super.onError(e)
                    if(e is ApiException){
                        setCodeError(e)
                    }
                }

            })

    }

    private fun setCodeError(e: ApiException) {
        // Only these two server keys mark a field; any other key leaves both fields unmarked.
        if(e.data == "api.user.verified_email_code.error"){
            tv_email_code_error.visibility = View.VISIBLE
            tv_email_code_error.text = e.msg
            edt_email_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
        }else if(e.data == "api.user.verified_google_code.error"){
            tv_google_code_error.visibility = View.VISIBLE
            tv_google_code_error.text = e.msg
            ll_google_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
        }
    }

    companion object {
        const val EXTRA_SECRET = "extra_secret"
        /**
         * Puts the secret under EXTRA_SECRET, the key init reads back.
         */
        fun start(context: Context, googleSecret: String) {
            val intent = Intent(context, GoogleBindActivity::class.java)
            intent.putExtra(EXTRA_SECRET, googleSecret)
            context.startActivity(intent)
        }

    }
}

/*
 * Lets the user change their account email: type a new address, request a code for it, optionally
 * give a Google authenticator code, then confirm. The caller passes in security-question answers
 * as JSON and the code already sent to the old email. Both are forwarded with the new values in
 * one update request. The send button first asks the server whether the new address is taken and
 * only then requests a code, starting a one-second countdown that blocks resending. Server error
 * ids from the update either mark the bad field here or are handed back to the caller through the
 * activity result.
 */
package com.elmevex.royalq.login.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.alibaba.fastjson.JSONObject
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.QuestionAuthActivity
import com.elmevex.royalq.module.UpdateEmailRequest
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_reset_email.*
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

class ResetEmailActivity : BaseSwipeActivity() {

    companion object {
        const val EXTRA_DATA = "EXTRA_DATA"
        const val EXTRA_EMAIL = "EXTRA_EMAIL"
        /**
         * Launches this screen for a result. `answer` must be a JSON object of string pairs or
         * empty, because `init` parses it into a map. `emailCode` is later sent as the
         * verification code for the old email.
         */
        fun start(activity: Activity, answer: String?, emailCode: String?, requestCode: Int) {
            Intent(activity, ResetEmailActivity::class.java)
                .apply {
                    putExtra(EXTRA_DATA, answer)
                    putExtra(EXTRA_EMAIL, emailCode)
                }.apply {
                    activity.startActivityForResult(this, requestCode)
                }
        }
    }

    /**
     * Parsed security-question answers, or null when none were passed. Sent unchanged inside every
     * update request.
     */
    private var answer: Map<String, String>? = null

    /**
     * Reads the extras, wires the three inputs to the shared watcher and sets up the click
     * handlers. `emailCode` is captured here by the confirm handler's closure rather than stored
     * in a field.
     */
    override fun init(savedInstanceState: Bundle?) {

        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        val emailCode = intent?.getStringExtra(EXTRA_EMAIL)
        val dataStr = intent?.getStringExtra(EXTRA_DATA)
        // An empty or missing extra yields null instead of a parse attempt. Otherwise fastjson
        // parses the string using the generic `Map<String, String>` type that the anonymous
        // `TypeToken` subclass captures.
        answer = if (dataStr.isNullOrEmpty()) null else
            with(object : TypeToken<Map<String, String>>() {}) {
                JSONObject.parseObject(dataStr, type)
            }

        edt_new_email.addTextChangedListener(newTextWatcher)
        edt_new_code.addTextChangedListener(newTextWatcher)
        edt_google_code.addTextChangedListener(newTextWatcher)

        // Gaining focus resets each field's border to the normal outline, clearing a red error
        // border set by validation or by `setCodeError`.
        edt_new_email.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }
        edt_new_code.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                tv_new_code_error.visibility = View.GONE
                edt_new_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }
        edt_google_code.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                tv_google_code_error.visibility = View.GONE
                ll_google_edit.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }
        edt_new_code.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                tv_new_code_error.visibility = View.GONE
                edt_new_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }

        // Validates the new address on the client before any network call. An empty value gets a
        // prompt; a value failing the pattern gets a toast and a red border.
        tv_send_new_code.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val newEmail = edt_new_email.text.toString().trim()
            if (newEmail.isEmpty()) {
                showToast(this, getString(R.string.plz_email))
                return@setOnClickListener
            }
            val matches = Pattern.matches(
                "^[a-zA-Z0-9]+([._\\-]*[a-zA-Z0-9])*@([a-zA-Z0-9]+[-a-zA-Z0-9]*[a-zA-Z0-9]+\\.){1,63}[a-zA-Z0-9]+\$",
                newEmail
            )
            if (!matches) {
                showToast(this, getString(R.string.input_ok_email))
                edt_new_email.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                return@setOnClickListener
            }
            sendEmailVerifyCode(newEmail)
        }

        // Takes only the first clipboard item's text. An empty or missing clip leaves the Google
        // code field untouched.
        tv_paste.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val paste = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
            if (!paste.isNullOrEmpty()) edt_google_code.setText(paste)
        }

        tv_google_unavailable.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(this, "https://ssr.app.example/safety/resetOption")
        }

        // Repeats the emptiness checks even though the watcher already gates the button. The
        // Google code is required only when the cached user has Google binding. The request is
        // sent only after the user accepts the confirmation dialog.
        tv_confirm.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val newEmail = edt_new_email.text.toString().trim()
            val newCode = edt_new_code.text.toString().trim()
            val googleCode = edt_google_code.text.toString().trim()
            if (newEmail.isEmpty()) {
                showToast(this, getString(R.string.plz_new_email))
                return@setOnClickListener
            }
            if (newCode.isEmpty()) {
                showToast(this, getString(R.string.plz_new_email_code))
                return@setOnClickListener
            }
            val userBean = UserInfo.getInstance().userBean
            if (userBean?.google_bind == true && googleCode.isEmpty()) {
                showToast(this, getString(R.string.plz_google_code))
                return@setOnClickListener
            }
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.update_email_tips))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    dialog.dismiss()
                    updateEmail(newEmail, newCode, emailCode, googleCode)
                }
                .show()
        }
    }

    /**
     * Countdown state shared by `startNewTimer` and `cancelNewTimer`. A non-null timer means a
     * countdown is running.
     */
    private var mNewTimer: Timer? = null
    private var reSendNewTime: Int = Constants.EMAIL_RESEND_TIME

    /**
     * Created at construction but reads views only when text changes, after `init` has attached
     * it. Confirm is enabled only when email and new code are non-empty and, if the Google row is
     * visible, the Google code is too.
     */
    private val newTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            var newEmail = edt_new_email.text.toString().trim()
            var sendCode = edt_new_code.text.toString().trim()
            var googleCode = edt_google_code.text.toString().trim()

            val googleBind = if (ll_google_code.isVisible && googleCode.isEmpty()) {
                false
            } else {
                true
            }

            tv_confirm.isEnabled = newEmail.isNotEmpty() && sendCode.isNotEmpty() && googleBind
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Visibility of the Google code row is refreshed on every resume from the cached user. The
     * watcher checks that visibility, so it decides whether the Google code is needed to enable
     * confirm.
     */
    override fun onResume() {
        super.onResume()
        val userBean = UserInfo.getInstance().userBean
        if (userBean?.google_bind == true) {
            ll_google_code.visibility = View.VISIBLE
        } else {
            ll_google_code.visibility = View.GONE
        }
    }

    /**
     * Cancels the countdown so no timer task runs against a destroyed activity.
     */
    override fun onDestroy() {
        cancelNewTimer()
        super.onDestroy()
    }

    //开始计时器
    private fun startNewTimer() {
        // A running countdown is left alone, so a second call cannot start a second timer.
        if (null == mNewTimer) {//重新计时
            reSendNewTime = Constants.EMAIL_RESEND_TIME
            tv_send_new_code.isEnabled = false
            tv_send_new_code.text = String.format(getString(R.string.resend_time_down), reSendNewTime)
            mNewTimer = Timer()
            // The first tick comes after 1 s, then every 1 s. The task runs on the Timer's own
            // thread, so the counter and the views are changed inside runOnUiThread.
            mNewTimer?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // With a start value of 3, the label first shows 3. Ticks show 2, 1 and 0.
                        // The fourth tick drops the value to -1, re-enables the button and clears
                        // the timer.
                        reSendNewTime--
                        if (reSendNewTime >= 0)
                            tv_send_new_code.text =
                                String.format(getString(R.string.resend_time_down), reSendNewTime)
                        else {
                            tv_send_new_code.isEnabled = true
                            tv_send_new_code.text = getString(R.string.get_verify_code)
                            cancelNewTimer()
                        }
                    }
                }

            }, 1000, 1000)
        }
    }

    /**
     * Safe to call when no timer exists. Nulling the field lets the next `startNewTimer` begin a
     * fresh countdown.
     */
    private fun cancelNewTimer() {
        mNewTimer?.cancel()
        mNewTimer = null
    }

    /**
     * Chains an existence check into the code request. The countdown starts only after the code
     * request succeeds, and the loading dialog closes on any outcome.
     */
    private fun sendEmailVerifyCode(newEmail: String){

        showLoadingDialog()
        val service = MemberHttpManager.getApiService()

        service
            .emailExit(newEmail)
            .flatMap {
                // The response's data is read as a Gson object. A missing field gives null, which
                // is treated like any value other than "true".
                val data = it.data as? JsonObject
                val emailExit = data?.get("status")?.asString
                val errId = data?.get("id")?.asString

                // Any status other than the string "true" sends a code request of type 1 for the
                // new address.
                if (emailExit != "true"){
                    val body = JsonObject().apply {
                        addProperty("type", 1)
                        addProperty("account", newEmail)
                    }
                    service.sendVerifyCode(body)

                }else{
                    // Here the address was rejected. This lambda runs on the IO thread, so the red
                    // border is posted to the UI thread. The error ends the chain before
                    // `onSuccess`, and its message tells a malformed address apart from one
                    // already registered.
                    if(errId == "api.context.invalid_body_param.app_error"){
                        runOnUiThread { edt_new_email.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape) }
                        Observable.error(ApiException(200, null,getString(R.string.input_ok_email)))

                    }else{
                        runOnUiThread { edt_new_email.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape) }
                        Observable.error(ApiException(200, null,getString(R.string.email_has_register)))
                    }

                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@ResetEmailActivity, getString(R.string.send_email_code))
                    startNewTimer()
                }
            })
    }

    /**
     * Sends the new email and code, the old email's code, the optional Google code and the parsed
     * answers. The call is bound to the activity lifecycle.
     */
    private fun updateEmail(
        newEmail: String,
        newVerificationCode: String,
        verificationCode: String?,
        googleCode: String? = null
    ) {
        showLoadingDialog()
        MemberHttpManager.getApiService()
            .updateEmail(
                UpdateEmailRequest(
                    newEmail,
                    newVerificationCode,
                    verificationCode,
                    googleCode,
                    answer
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@ResetEmailActivity, getString(R.string.reset_email_success))
                    // Updates the cached user's email locally before asking `UserInfo` to refresh.
                    // It then closes the earlier verification screens, if still open, along with
                    // this one.
                    UserInfo.getInstance().userBean?.apply {
                        email = newEmail
                    }
                    UserInfo.getInstance().updateUserInfo()
                    ActivityCollector.getActivity(QuestionAuthActivity::class.java)?.finish()
                    ActivityCollector.getActivity(EmailAuthActivity::class.java)?.finish()
                    finish()
                }

                // The base handler runs first. Only `ApiException` errors carry the server error
                // id that `setCodeError` matches on.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (e is ApiException) {
                        setCodeError(e)
                    }
                }
            })
    }

    /**
     * Matches the server error id in `e.data`. Errors about the old-email code or the answers
     * cannot be fixed on this screen, so they return result code 0 with the id and message as
     * extras and close it. Errors about the new code, Google code or address mark that field in
     * red, and unmatched ids change nothing.
     */
    private fun setCodeError(e: ApiException) {
        when (e.data) {
            "api.user.verified_email_code.error", "api.answer.verify.error" -> {
                val intent = Intent().apply {
                    putExtra("data", e.data)
                    putExtra("msg", e.msg)
                }
                setResult(0, intent)
                finish()
            }
            "api.user.new_verified_email_code.error" -> {
                tv_new_code_error.visibility = View.VISIBLE
                tv_new_code_error.text = e.msg
                edt_new_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            }
            "api.user.verified_google_code.error" -> {
                tv_google_code_error.visibility = View.VISIBLE
                tv_google_code_error.text = e.msg
                ll_google_edit.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            }
            "api.user.email.exist.error" -> {
                edt_new_email.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_reset_email

}

/*
 * Runs a two-step sign-up screen. The first step collects a region and an invite code; the region
 * is picked in LocationActivity and comes back through onActivityResult. The second step collects
 * an email, an emailed verification code, a password pair and consent to the protocol.
 * refreshEnable is fed by every text watcher, the checkbox and the region result, and it gates
 * Next or Confirm depending on which step layout is visible. Confirm checks the passwords locally
 * and opens a CaptchaDialog, and only that dialog's callback calls register, which either moves on
 * to QuestionSafeActivity or maps server error keys back onto a field or the captcha.
 */
package com.elmevex.royalq.login.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ErrorCode
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.CaptchaDialog
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.member.LocationActivity
import com.elmevex.royalq.member.QuestionSafeActivity
import com.elmevex.royalq.member.SettingActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.TextViewLinkClickListener
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.util.AppUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.ClearEditText
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

class RegisterActivity : BaseSwipeActivity() {

    /**
     * Read once in init from AppUtil.appDeviceId and sent as "device_id" with signup; it stays
     * null until init runs.
     */
    private var device_id: String? = null
    /**
     * Non-null only while a countdown is scheduled: startTimer tests it to avoid a second timer,
     * and cancelTimer clears it so a later send can start a new one.
     */
    private var mTimer: Timer? = null
    /**
     * Seconds left on the send-code button; reset to Constants.EMAIL_RESEND_TIME at each new
     * countdown and decremented once per tick.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME

    /**
     * Region returned by LocationActivity; its id is sent as "country", and while it is null the
     * Next button on step one stays disabled.
     */
    private var locationBean: LocationBean? = null

    companion object {
        /**
         * Matched in onActivityResult to recognise the region picker's result.
         */
        const val REQUEST_CODE_LOCATION = 100
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun init(savedInstanceState: Bundle?) {

        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        device_id = AppUtil.appDeviceId

        // Falls back to "1.0.0" when the version name is null.
        findViewById<TextView>(R.id.tv_version).text = "v" + (AppUtils.getAppVersionName() ?: "1.0.0")
        // Links inside the protocol text open in WebActivity with the address passed as
        // "extra_url".
        findViewById<TextView>(R.id.tv_protocol).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intent = Intent(mContext, WebActivity::class.java)
                intent.putExtra("extra_url", link)
                startActivity(intent)
            }
        })
        // The protocol text comes from an HTML string resource with two article addresses
        // substituted into it, parsed in legacy mode so its anchors become clickable spans.
        findViewById<TextView>(R.id.tv_protocol).text = HtmlCompat.fromHtml(getString(R.string.register_protocol, "https://news.app.example/#/articles/368", "https://news.app.example/#/articles/370"), HtmlCompat.FROM_HTML_MODE_LEGACY)
        // All five inputs share textWatcher, so any edit recomputes the enabled state of the
        // visible step's button.
        findViewById<ClearEditText>(R.id.edt_email).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_email_code).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.edt_password).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.edt_confirm_pwd).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.edt_invite_code).addTextChangedListener(textWatcher)
        // Ticking or unticking consent is part of the Confirm condition, so it recomputes too.
        findViewById<CheckBox>(R.id.cb_protocol).setOnCheckedChangeListener { _, _ ->
            refreshEnable()
        }

        // Each focus listener clears the red border and hides the error label that Confirm or
        // register's error handling may have shown for that field; losing focus changes nothing.
        findViewById<ClearEditText>(R.id.edt_invite_code).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
                findViewById<TextView>(R.id.tv_invite_code_error).visibility = View.GONE
            }
        }
        findViewById<ClearEditText>(R.id.edt_password).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
                findViewById<TextView>(R.id.tv_password_error).visibility = View.GONE
            }
        }
        findViewById<ClearEditText>(R.id.edt_confirm_pwd).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
                findViewById<TextView>(R.id.tv_confirm_pwd_error).visibility = View.GONE
            }
        }
        findViewById<EditText>(R.id.edt_email_code).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
                findViewById<TextView>(R.id.tv_email_code_error).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.tv_login).setOnClickListener {
            finish()
        }
        // Goes back to step one; the arrow is only shown while step two is visible.
        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            setStepView(0)
        }
        findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.ll_location).setOnClickListener {
            // Ignores rapid repeat taps so the region picker is not launched twice.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            startActivityForResult(Intent(this, LocationActivity::class.java), REQUEST_CODE_LOCATION)
        }
        // Moves to step two; refreshEnable only enables this button once a region is chosen and an
        // invite code is entered.
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            setStepView(1)
        }
        // Compares against the shared PasswordTransformationMethod instance: if the field is
        // masked it switches to HideReturnsTransformationMethod with the open-eye icon; any other
        // method, including none, switches to masking with the closed-eye icon.
        findViewById<ImageView>(R.id.iv_eyes_pwd).setOnClickListener {
            findViewById<ClearEditText>(R.id.edt_password).transformationMethod = if (findViewById<ClearEditText>(R.id.edt_password).transformationMethod == PasswordTransformationMethod.getInstance()) {
                findViewById<ImageView>(R.id.iv_eyes_pwd).setImageResource(R.drawable.ic_eyes_on)
                HideReturnsTransformationMethod.getInstance()
            } else {
                findViewById<ImageView>(R.id.iv_eyes_pwd).setImageResource(R.drawable.ic_eyes_off)
                PasswordTransformationMethod.getInstance()
            }
        }
        // Same toggle as above for the confirm-password field and its own eye icon.
        findViewById<ImageView>(R.id.iv_eyes_confirm).setOnClickListener {
            findViewById<ClearEditText>(R.id.edt_confirm_pwd).transformationMethod = if (findViewById<ClearEditText>(R.id.edt_confirm_pwd).transformationMethod == PasswordTransformationMethod.getInstance()) {
                findViewById<ImageView>(R.id.iv_eyes_confirm).setImageResource(R.drawable.ic_eyes_on)
                HideReturnsTransformationMethod.getInstance()
            } else {
                findViewById<ImageView>(R.id.iv_eyes_confirm).setImageResource(R.drawable.ic_eyes_off)
                PasswordTransformationMethod.getInstance()
            }
        }
        findViewById<TextView>(R.id.tv_send_email_code).setOnClickListener {
            // The trimmed email must be non-empty and pass the pattern below before a code is
            // requested.
            val email = findViewById<ClearEditText>(R.id.edt_email).text.toString().trim()
            if (email.isEmpty()) {
                showToast(this, getString(R.string.plz_email))
                return@setOnClickListener
            }
            val isEmail = Pattern.matches("^[a-zA-Z0-9]+([._\\-]*[a-zA-Z0-9])*@([a-zA-Z0-9]+[-a-zA-Z0-9]*[a-zA-Z0-9]+\\.){1,63}[a-zA-Z0-9]+$", email)
            if (!isEmail) {
                showToast(this, getString(R.string.input_ok_email))
                return@setOnClickListener
            }
            sendEmailVerifyCode(email)
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Only the password pair is validated here; the other fields are only required to be
            // non-empty, which refreshEnable enforces before this button is enabled.
            val email = findViewById<ClearEditText>(R.id.edt_email).text.toString().trim()
            val emailCode = findViewById<EditText>(R.id.edt_email_code).text.toString().trim()
            val password = findViewById<ClearEditText>(R.id.edt_password).text.toString().trim()
            val confirmPassword = findViewById<ClearEditText>(R.id.edt_confirm_pwd).text.toString().trim()
            val inviteCode = findViewById<ClearEditText>(R.id.edt_invite_code).text.toString().trim()
            // Length bounds are inclusive after trimming: 6 to 12 characters pass, and 5 or 13
            // show the red border and error label.
            if (password.length < 6 || password.length > 12) {
                findViewById<ClearEditText>(R.id.edt_password).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                findViewById<TextView>(R.id.tv_password_error).visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (confirmPassword != password) {
                findViewById<ClearEditText>(R.id.edt_confirm_pwd).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                findViewById<TextView>(R.id.tv_confirm_pwd_error).visibility = View.VISIBLE
                return@setOnClickListener
            }

            // A new dialog is created on every click and kept in captchaDialog so register's
            // observer can mark the result; register runs only from this callback, with the
            // captcha key and slider offset.
            captchaDialog = CaptchaDialog(this@RegisterActivity, object : CaptchaDialog.Callback {
                override fun callback(key: String, offsetX: Int) {
                    register(email, emailCode, password, inviteCode, key, offsetX)
                }
            })
            captchaDialog!!.show()
        }
    }

    /**
     * Cancels the countdown before teardown so the TimerTask stops posting view updates to a
     * destroyed activity.
     */
    override fun onDestroy() {
        cancelTimer()
        super.onDestroy()
    }

    /**
     * Chains an existence check and the send request into one observable, so the loading dialog
     * covers both and doFinally dismisses it on success, error or disposal.
     */
    private fun sendEmailVerifyCode(email: String) {
        showLoadingDialog()
        val service = MemberHttpManager.getApiService()
        val observable = service.emailExit(email)
                .flatMap { t ->
                    // a status of "true" means the email is already registered
                    val status = t?.data?.get("status")?.asString
                    val id = t?.data?.get("id")?.asString
                    // Any status other than "true", including missing data or a null status, goes
                    // on to send the code with type 1 and the email as account.
                    if (status != "true") {
                        val args = JsonObject()
                        args.addProperty("type", 1)
                        args.addProperty("account", email)
                        return@flatMap service.sendVerifyCode(args)
                    } else {
                        // A taken email whose id is this key is reported as an invalid email, and
                        // any other taken email as already registered; both become ApiException
                        // errors with code 200 and go to the observer's error path instead of
                        // sending a code.
                        if (id == "api.context.invalid_body_param.app_error")
                            return@flatMap Observable.error<JsonObject>(ApiException(200, null, getString(R.string.input_ok_email)))
                        else
                            return@flatMap Observable.error<JsonObject>(ApiException(200, null, getString(R.string.email_has_register)))
                    }
                }
        // Network work runs on the io scheduler and results arrive on the main thread;
        // bindToLifecycle ties the subscription to this activity's lifecycle.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        showToast(this@RegisterActivity, getString(R.string.send_email_code))
                        // The countdown starts only after the code was sent successfully.
                        startTimer()
                    }

                })

    }

    /**
     * Does nothing while a countdown is already running. Taking a start value of 3 as an example:
     * the button shows 3 at once, then 2, 1 and 0 on later ticks, and on the fourth tick
     * reSendTime reaches -1, so the button is re-enabled with its normal label and the timer is
     * cancelled.
     */
    private fun startTimer() {
        if (mTimer == null) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            // Disabling the button keeps a second send from starting while the countdown runs.
            findViewById<TextView>(R.id.tv_send_email_code).isEnabled = false
            findViewById<TextView>(R.id.tv_send_email_code).text = String.format(getString(R.string.resend_time_down), reSendTime)
            mTimer = Timer()
            // First tick after 1000 ms, then every 1000 ms.
            mTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // This runs on the Timer's background thread, so the counter and every view
                    // update are posted to the UI thread.
                    runOnUiThread {
                        reSendTime--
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
    }

    /**
     * Can be called whether or not a timer exists; it always leaves mTimer null so startTimer can
     * schedule again.
     */
    private fun cancelTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
        }
        mTimer = null
    }

    private var captchaDialog: CaptchaDialog? = null

    /**
     * Builds the signup body from the form values, the device id, the region id and the captcha
     * result. It reports the outcome both to the captcha dialog and to the form fields.
     */
    internal fun register(email: String, emailCode: String, password: String, inviteCode: String, captchaKey: String, captchaX: Int) {
        showLoadingDialog()
        val args = JsonObject()
        args.addProperty("email", email)
        args.addProperty("verification_code", emailCode)
        args.addProperty("password", password)
        args.addProperty("invite_code", inviteCode)
        args.addProperty("device_id", device_id)
        // Resolves to null if no region was chosen; step one's Next button requires one before
        // this form can be reached.
        args.addProperty("country", locationBean?.id)
        args.addProperty("captcha_key", captchaKey)
        args.addProperty("captcha_x", captchaX)
        MemberHttpManager.getApiService()
                .signup(args)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }
                .subscribe(object : ResponseObserver<UserBean>() {
                    // On success the captcha is marked right, the email is stored as the login
                    // account, and the activity hands signupSecret and token to
                    // QuestionSafeActivity; it then finishes so Back does not return to the form.
                    override fun onSuccess(result: UserBean?) {
                        captchaDialog?.setCaptchaRight()

                        UserInfo.getInstance().loginAccount = email
                        captchaDialog?.dismiss()
                        QuestionSafeActivity.start(this@RegisterActivity, result?.signupSecret, result?.token)
                        finish()
                    }

                    // A "captcha.error" keeps the dialog open marked wrong, so the user can retry
                    // and its callback calls register again. Every other ApiException marks it
                    // right and closes it, then shows the error: code 416 first, then known data
                    // keys on their fields, then ErrorCode. Errors that are not ApiException go to
                    // ResponseObserver's default handling.
                    override fun onError(e: Throwable) {
                        if (e is ApiException) {
                            if (e.data == "captcha.error") {
                                captchaDialog?.setCaptchaError()
                            } else {
                                captchaDialog?.setCaptchaRight()
                                captchaDialog?.dismiss()
                                if (e.code == 416) {
                                    showToast(this@RegisterActivity, getString(R.string.region_not_open))
                                } else if (e.data == "api.user.verified_email_code.error") {
                                    findViewById<EditText>(R.id.edt_email_code).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                                    findViewById<TextView>(R.id.tv_email_code_error).visibility = View.VISIBLE
                                    // Shows the server's message under the code field; focusing
                                    // the field hides it again.
                                    findViewById<TextView>(R.id.tv_email_code_error).text = e.msg
                                } else if (e.data == "api.sql.missing.invite_user") {
                                    // Switches back to step one, because the invite-code field and
                                    // its error label sit there.
                                    setStepView(0)
                                    findViewById<ClearEditText>(R.id.edt_invite_code).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                                    findViewById<TextView>(R.id.tv_invite_code_error).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.tv_invite_code_error).text = e.msg
                                } else {
                                    ErrorCode.showErrorCode(e)
                                }
                            }
                        } else {
                            super.onError(e)
                        }
                    }
                })
    }

    /**
     * Only the visible step's button is updated. Step one needs a region and a non-empty invite
     * code; step two needs all four of its fields non-empty and the protocol box ticked.
     */
    private fun refreshEnable() {
        if (findViewById<LinearLayout>(R.id.layout_step_1).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.tv_next).isEnabled = locationBean != null && findViewById<ClearEditText>(R.id.edt_invite_code).text.toString().isNotEmpty()
        } else {
            findViewById<TextView>(R.id.tv_confirm).isEnabled = findViewById<ClearEditText>(R.id.edt_email).text.toString().isNotEmpty() && findViewById<EditText>(R.id.edt_email_code).text.toString().isNotEmpty() && findViewById<ClearEditText>(R.id.edt_password).text.toString().isNotEmpty() && findViewById<ClearEditText>(R.id.edt_confirm_pwd).text.toString().isNotEmpty() && findViewById<CheckBox>(R.id.cb_protocol).isChecked
        }

    }


    /**
     * Only afterTextChanged is used; the other two callbacks are required by the interface.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            refreshEnable()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * 1 shows step two, with the return arrow and no login link; any other value shows step one.
     */
    private fun setStepView(step: Int) {

        if (step == 1) {
            findViewById<TextView>(R.id.tv_login).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_step_1).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_return).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.layout_step_2).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_login).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_step_1).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_return).visibility = View.GONE
            findViewById<ScrollView>(R.id.layout_step_2).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Acts only on a successful result with data for REQUEST_CODE_LOCATION; cancelled picks
        // keep the previous region.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == REQUEST_CODE_LOCATION) {

            // The picker returns the region as a serializable extra under "extra_bean".
            val bean = data.getSerializableExtra("extra_bean") as LocationBean?
            if (bean != null) {
                locationBean = bean
                // An area_code of "-1" is shown as the "other" label; any other region shows
                // name_ab.
                findViewById<TextView>(R.id.tv_location).text = if (bean.area_code == "-1") getString(R.string.other) else bean.name_ab
                // The region is part of Next's condition, so the button state is recomputed.
                refreshEnable()
            }
        }

    }
}

/*
 * Runs the forgotten-password screen: the typed email must pass a regex, then the server is asked
 * whether it is registered, and only then is a reset email requested. On success the confirm
 * button itself becomes a 180-second countdown label. mTimer links the text watcher, startTimer
 * and cancelTimer: while it is non-null the watcher keeps the button disabled. onDestroy stops any
 * countdown.
 */
package com.elmevex.royalq.login.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.showLongToast
import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_found_pwd.*
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

class FoundPwdActivity : BaseSwipeActivity() {

    private var mTimer: Timer? = null

    /**
     * Seconds left in the countdown; startTimer sets it back to 180 each time.
     */
    private var reSendTime: Int = 180

    override fun getLayoutId(): Int = R.layout.activity_found_pwd
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        tv_limit_desc.text = getString(R.string.forget_password_limit_desc) + " " + getString(R.string.withdraw_limit)

        edt_email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The button is enabled only while the trimmed input is non-empty and no countdown runs.
                tv_confirm.setEnabled(null == mTimer && edt_email.text.toString().trim().isNotEmpty())
            }

        })

        tv_confirm.setOnClickListener {
            val email = edt_email.text.toString().trim()
            if (0 == email.length) {
                showToast(getString(R.string.plz_email))
                return@setOnClickListener
            }

            // Pattern.matches needs the whole trimmed string to match.
            val regular = "^[a-zA-Z0-9]+([._\\-]*[a-zA-Z0-9])*@([a-zA-Z0-9]+[-a-zA-Z0-9]*[a-zA-Z0-9]+\\.){1,63}[a-zA-Z0-9]+\$"
            val checKOK = Pattern.matches(regular, email)
            if (checKOK.not()) {
                showToast(getString(R.string.input_ok_email))
                return@setOnClickListener
            }

            sendResetEmail(email)
        }
    }

    override fun onDestroy() {
        cancelTimer()
        super.onDestroy()
    }

    private fun sendResetEmail(email: String) {
        showLoadingDialog()
        val apiService = MemberHttpManager.getApiService()
        // The second request runs only if the existence check's status string equals "true".
        // Otherwise an ApiException with code 200 is emitted, and its message depends on id: the
        // invalid-body-param id gives the invalid-email text, and any other id gives the
        // unregistered text.
        apiService.emailExit(email).flatMap {
            // If data is null, both status and id are null, so the flow ends with the
            // email_unregistered error.
            val body = it.data as JsonObject?
            val status = body?.get("status")?.asString
            val id = body?.get("id")?.asString
            if ("true" == status) {
                val object2 = JsonObject()
                object2.addProperty("email", email)
                apiService.sendResetEmail(object2)
            } else {
                if ("api.context.invalid_body_param.app_error" == id) {
                    Observable.error(ApiException(200, null, getString(R.string.input_ok_email)))
                } else {
                    Observable.error(ApiException(200, null, getString(R.string.email_unregistered)))
                }
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                // Hides the loading dialog whether the chain succeeds, fails or is disposed.
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showLongToast(getString(R.string.send_reset_email_success))
                    startTimer()
                }

            })
    }

    /**
     * 开启计时器
     */
    private fun startTimer() {
        // Ignores a second success while a countdown is already running.
        if (null == mTimer) {
            reSendTime = 180
            // Disabled here directly; afterwards the text watcher also keeps the button disabled
            // while mTimer is non-null.
            tv_confirm.isEnabled = false
            tv_confirm.text = String.format(getString(R.string.resend_time_down), reSendTime)

            mTimer = Timer()
            mTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        reSendTime--
                        if (reSendTime >= 0) {
                            tv_confirm.text = String.format(getString(R.string.resend_time_down), reSendTime)
                        } else {
                            // Enabled whatever the field holds. If it is empty, the click
                            // handler's own empty check shows a toast instead of sending.
                            tv_confirm.isEnabled = true
                            tv_confirm.text = getString(R.string.found_password)
                            cancelTimer()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * 取消计时器
     */
    private fun cancelTimer() {
        mTimer?.cancel()
        // Setting null lets the text watcher enable the button again and lets startTimer run anew.
        mTimer = null
    }
}

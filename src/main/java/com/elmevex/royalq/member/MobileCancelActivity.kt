/*
 * Screen for unbinding the account's mobile number. On open it shows the masked number and a limit
 * reminder whose text depends on whether Google authentication is bound; that dialog's cancel
 * callback finishes the activity. Tapping send posts an SMS code request, and only a successful
 * response starts the resend countdown, which disables the send button and updates its label once
 * a second. mTimer and reSendTime are shared by startTimer, the timer task and cancelTimer, and
 * onDestroy cancels the timer. Confirm hands the entered code to QuestionAuthActivity.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.dialog.ReminderDialog
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.VerifyScene

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

/**
 * 解绑手机号
 */
class MobileCancelActivity : BaseSwipeActivity() {

    /**
     * A null value means no countdown is running; startTimer checks it so repeated successful
     * sends never stack timers.
     */
    private var mTimer: Timer? = null
    /**
     * Seconds left before resending is allowed; startTimer resets it, and only the UI-thread tick
     * changes it.
     */
    private var reSendTime = Constants.SMS_RESEND_TIME

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        findViewById<TextView>(R.id.tv_phone).text = OtherUtils.getMaskMobile(UserInfo.instance.userBean?.mobile)

        // 解绑限制
        val desc = if (UserInfo.instance.userBean?.google_bind == true) {
            // Both branches end with the same two strings; only an account without Google binding
            // gets the extra leading notice.
            getString(R.string.unbind_mobile_limit_desc) + getString(R.string.withdraw_limit)
        } else {
            // 没有绑定GG验证的情况下展示以下描述
            getString(R.string.account_none_google_auth) +
                    getString(R.string.unbind_mobile_limit_desc) + getString(R.string.withdraw_limit)
        }
        // 弹窗展示
        showWithdrawLimitDialog(desc)

        // 监听短信验证输入内容
        findViewById<EditText>(R.id.edt_sms_code).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Reads the EditText itself rather than s and does not trim, so input of only spaces
            // still enables confirm, while the click handler trims it to empty.
            override fun afterTextChanged(s: Editable?) {
                // 输入框没有内容，不能作为下一步
                findViewById<TextView>(R.id.tv_confirm).isEnabled = findViewById<EditText>(R.id.edt_sms_code)
                    .text.toString().isNotEmpty()
            }

        })

        // 点击发送验证码->发送短信
        findViewById<TextView>(R.id.tv_send_sms_code).setOnClickListener {
            // Drops rapid repeated taps so one tap sends at most one request.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val phone = UserInfo.instance.userBean?.mobile
            // With no mobile on record the tap does nothing and no request is made.
            if (phone.isNullOrEmpty()) {
                return@setOnClickListener
            }
            sendMobileCode(phone)
        }

        findViewById<TextView>(R.id.tv_verify_unavailable).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener

            // 跳转h5
            WebActivity.start(this, "https://ssr.example/safety/resetOption")
        }

        // 点击确认->跳转答题校验
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // This activity checks the code only through the button state (non-empty); its value
            // is passed on as typed, minus surrounding spaces.
            val verifyCode = findViewById<EditText>(R.id.edt_sms_code).text.toString().trim()

            QuestionAuthActivity.start(
                this,
                VerifyScene.UNBIND_MOBILE,
                verifyCode,
                100
            )
        }
    }

    private fun showWithdrawLimitDialog(desc: String) {
        val dialog = ReminderDialog(this, desc)
        // Touching outside does not close the reminder, so the user must use its own controls; the
        // cancel path leaves the screen.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelCallback(object : ReminderDialog.CancelCallback {
            override fun callback() {
                finish()
            }
        })
        dialog.show()
    }

    private fun sendMobileCode(mobile: String) {
        showLoadingDialog()
        // Request body with a fixed type and the account's mobile number as the account.
        val jsonObject = JsonObject().apply {
            addProperty("type", 2)
            addProperty("account", mobile)
        }
        MemberHttpManager.apiService.sendMobileCode(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                // Runs on both success and error, so the loading dialog never stays up; only
                // success starts the countdown, and on failure the send button stays enabled.
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    startTimer()

                }
            })
    }

    // 开启重新发送定时器
    private fun startTimer() {
        if (mTimer == null) {
            reSendTime = Constants.SMS_RESEND_TIME
            // Disabled and labelled with the full time at once, because the first tick comes one
            // second later.
            findViewById<TextView>(R.id.tv_send_sms_code).isEnabled = false
            findViewById<TextView>(R.id.tv_send_sms_code).text = String.format(getString(R.string.resend_time_down), reSendTime)
            mTimer = Timer()
            // Delay and period are both 1000 ms. Example with a start of 3: the label shows 3,
            // then 2, 1 and 0 at 1 s, 2 s and 3 s; at 4 s the value becomes -1, and the button is
            // re-enabled and the timer cancelled.
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The task runs on the Timer's thread; posting to the UI thread lets it touch
                    // views and keeps every change to reSendTime on one thread.
                    runOnUiThread {
                        reSendTime--
                        if (reSendTime >= 0) {
                            findViewById<TextView>(R.id.tv_send_sms_code).text = String.format(getString(R.string.resend_time_down), reSendTime)
                        } else {
                            findViewById<TextView>(R.id.tv_send_sms_code).isEnabled = true
                            findViewById<TextView>(R.id.tv_send_sms_code).text = getString(R.string.get_verify_code)
                            // Also clears mTimer, which lets the next successful send start a new
                            // countdown.
                            cancelTimer()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    // 关闭定时器
    private fun cancelTimer() {
        mTimer?.cancel()
        mTimer = null
    }

    override fun onDestroy() {
        // Stops the ticks before teardown so they do not keep updating this screen's views.
        cancelTimer()
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mobile_cancel
    }

}

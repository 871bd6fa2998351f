/*
 * Shows a screen that asks for the code emailed to the signed-in user and passes that code on to a
 * question-verification screen or a reset-email screen. Tapping send posts the stored email to
 * sendVerifyCode. On success it starts a once-per-second countdown that keeps the send button
 * disabled. mTimer is shared by startTimer, cancelTimer and onDestroy, and null in it means no
 * countdown is running. A launched screen can return resultCode 0 with a known error id, which
 * shows an error text and a red border. Focusing the code field hides them again.
 */
package com.elmevex.royalq.login.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.dialog.ReminderDialog
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.QuestionAuthActivity
import com.elmevex.royalq.module.VerifyScene
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_email_auth.*
import java.util.Timer
import java.util.TimerTask

class EmailAuthActivity : BaseSwipeActivity() {
    private var mTimer: Timer? = null
    /**
     * Seconds left before the send button is enabled again; startTimer resets it to
     * Constants.EMAIL_RESEND_TIME on every new countdown.
     */
    private var reSendTime: Int = Constants.EMAIL_RESEND_TIME

    override fun getLayoutId(): Int = R.layout.activity_email_auth

    companion object {
        const val EXTRA_TYPE = "EXTRA_TYPE"

        fun start(context: Context, scene: VerifyScene) {
            val intent = Intent(context, EmailAuthActivity::class.java)
            intent.putExtra(EXTRA_TYPE, scene)
            context.startActivity(intent)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)


        // Cast to a nullable type, so a missing extra gives null; then the title stays as is and
        // no dialog is shown.
        val scene = intent?.getSerializableExtra(EXTRA_TYPE) as VerifyScene?
        if (scene == VerifyScene.RESET_EMAIL) {
            title_bar.setTitle(getString(R.string.reset_email))
            // The message depends on google_bind. When it is not true, including when there is no
            // user, the account_none_google_auth text is put in front.
            showWithdrawLimitDialog(if (UserInfo.getInstance().userBean?.google_bind == true) getString(R.string.change_email_limit_desc) + getString(R.string.withdraw_limit) else getString(R.string.account_none_google_auth) + getString(R.string.change_email_limit_desc) + getString(R.string.withdraw_limit))
        }
        setUserEmailAddress()

        edt_email_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                tv_confirm.setEnabled(edt_email_code.text.toString().trim().isNotEmpty())
            }

        })

        // Undoes the error state set in onActivityResult once the user returns to the field.
        edt_email_code.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                tv_email_code_error.visibility = View.GONE
                edt_email_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }
        tv_send_email_code.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Uses the stored account email, not anything typed; with no user the value is null.
            sendVerifyCode(UserInfo.getInstance().userBean?.email)
        }

        tv_email_unavailable.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            WebActivity.start(this, "https://ssr.service.example/safety/resetOption")
        }

        tv_confirm.setOnClickListener {
            val email_code = edt_email_code.text.toString().trim()
            if (0 == email_code.length) {
                showToast(getString(R.string.plz_email_code))
                return@setOnClickListener
            }

            // Both branches pass the trimmed code and 100. onActivityResult does not check the
            // request code, so any returned result is handled the same way.
            if (UserInfo.getInstance().userBean?.is_verify_question() == true) {
                QuestionAuthActivity.start(this, scene, email_code, 100)
            }
            else{
                // 重新绑定谷歌 或者重置邮箱之前都需要先进行邮箱验证
                ResetEmailActivity.start(this, null, email_code, 100)
            }

        }
    }

    override fun onDestroy() {
        // Stopping the timer first keeps its background thread from posting further updates to
        // this activity's views after destruction.
        cancelTimer()
        super.onDestroy()
    }


    /**
     * The dialog can't be dismissed by an outside tap, and its cancel callback finishes the
     * activity, so cancelling the dialog also leaves this screen.
     */
    private fun showWithdrawLimitDialog(tips: String) {
        ReminderDialog(this, tips).apply {
            setCanceledOnTouchOutside(false)
            setCancelCallback(object : ReminderDialog.CancelCallback {
                override fun callback() {
                    finish()
                }
            })
            show()
        }
    }

    /**
     * Masks the address as the first two characters, then ***@***, then everything from the last
     * dot. An email starting "jo" whose last dot begins ".net" shows "jo***@***.net". Two or fewer
     * characters give an empty head, no dot gives an empty tail, and no user gives "***@***".
     */
    private fun setUserEmailAddress() {
        var head = ""
        var tailer: CharSequence = ""
        UserInfo.getInstance().userBean?.let {
            val email = it.email
            if (email.isNullOrEmpty().not() && email.length > 2)
                head = email.substring(0, 2)
            tailer = if (email.isNullOrEmpty().not() && -1 != email.lastIndexOf(".")) {
                email.subSequence(email.lastIndexOf("."), email.length)
            } else ""
        }
        tv_email.text = "$head***@***${tailer}"
    }


    private fun sendVerifyCode(account: String?) {
        showLoadingDialog()
        val body = JsonObject()
        // The type is fixed at 1 for this request.
        body.addProperty("type", 1)
        body.addProperty("account", account)
        MemberHttpManager.getApiService().sendVerifyCode(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                // Runs on success, on error and on disposal, so the loading dialog never stays up.
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.send_email_code))
                    startTimer()
                }

            })
    }

    /**
     * 开启计时器
     */
    private fun startTimer() {
        // While a countdown runs, another successful send neither restarts nor resets it.
        if (null == mTimer) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            tv_send_email_code.isEnabled = false
            tv_send_email_code.text = String.format(getString(R.string.resend_time_down), reSendTime)

            mTimer = Timer()
            // Runs first after one second, then every second, on the Timer's own thread. The body
            // hops to the UI thread, so reSendTime and the views are only touched there. Starting
            // from N, the label shows N-1 down to 0; on the next tick the value reaches -1 and the
            // button is restored.
            mTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        reSendTime--
                        if (reSendTime >= 0) {
                            tv_send_email_code.text = String.format(getString(R.string.resend_time_down), reSendTime)
                        } else {
                            tv_send_email_code.isEnabled = true
                            tv_send_email_code.text = getString(R.string.get_verify_code)
                            // Clearing mTimer lets the next successful send start a new countdown.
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
        // Null is the flag that startTimer checks before creating a new countdown.
        mTimer = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 0 is Activity.RESULT_CANCELED. Only this one error id is acted on, and all
        // other results are ignored.
        if (0 == resultCode) {
            if (null != data) {
                val error = data.getStringExtra("data")
                if ("api.user.verified_email_code.error" == error) {
                    tv_email_code_error.visibility = View.VISIBLE
                    tv_email_code_error.text = data.getStringExtra("msg")
                    edt_email_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                }
            }
        }
    }
}

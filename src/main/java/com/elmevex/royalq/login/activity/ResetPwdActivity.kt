/*
 * Lets a signed-in user change the password by typing the old one, a new one and a confirmation,
 * then hands the pair to a verification screen. On start it shows a reminder dialog whose cancel
 * callback closes the screen. A shared text watcher enables the confirm button only while all
 * three fields hold text. Focus listeners show or clear error styling for each field, and the
 * click handler repeats the length and match checks before launching verification. A cancelled
 * verification result that carries a specific error key marks the old-password field as wrong.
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.ReminderDialog
import com.elmevex.royalq.member.VerifyActivity
import com.elmevex.royalq.module.ResetPwdBean
import com.elmevex.royalq.module.VerifyScene

import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo

/**
 * Error styling for each field is switched between two drawable backgrounds on its container
 * layout. The ea4643 background marks an error, and the line1 background restores the normal look.
 */
class ResetPwdActivity : BaseSwipeActivity() {

    /**
     * Called by the base activity to set up the views. The reminder dialog is shown here, so it
     * appears every time the screen is created.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // Shows the same text as the dialog's bound-account case: two string resources joined with
        // no separator.
        findViewById<TextView>(R.id.tv_limit_desc).text =
            "${getString(R.string.change_password_limit_desc)}${getString(R.string.withdraw_limit)}"

        showWithdrawLimitDialog()

        // All three fields share one watcher, so a change in any of them re-evaluates whether the
        // confirm button is enabled.
        findViewById<AppCompatEditText>(R.id.edt_old_password).addTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.edt_new_password).addTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.edt_confirm_pwd).addTextChangedListener(textWatcher)

        // Gaining focus clears the old-password error that onActivityResult can set. The old
        // password is never checked on focus loss.
        findViewById<AppCompatEditText>(R.id.edt_old_password).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_old_password_error).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_old_password)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }
        findViewById<AppCompatEditText>(R.id.edt_new_password).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_new_password_error).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_new_password)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            } else {
                // Checks only on focus loss and only non-empty input. After trimming, 5 or 13
                // characters show the error, 6 to 12 pass, and an empty field stays neutral.
                val newPassword =
                    findViewById<AppCompatEditText>(R.id.edt_new_password).text.toString().trim()
                if (newPassword.isNotEmpty() && (newPassword.length < 6 || newPassword.length > 12)) {
                    findViewById<TextView>(R.id.tv_new_password_error).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_new_password)
                        .setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                }
            }
        }
        findViewById<AppCompatEditText>(R.id.edt_confirm_pwd).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_confirm_pwd_error).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_confirm_pwd)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            } else {
                // Compares trimmed values, so "abc123 " and "abc123" count as equal. The
                // new-password field has no check against the confirmation, so editing it later
                // does not re-run this comparison.
                val newPassword =
                    findViewById<AppCompatEditText>(R.id.edt_new_password).text.toString().trim()
                val confirmPwd =
                    findViewById<AppCompatEditText>(R.id.edt_confirm_pwd).text.toString().trim()
                if (confirmPwd.isNotEmpty() && confirmPwd != newPassword) {
                    findViewById<TextView>(R.id.tv_confirm_pwd_error).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_confirm_pwd)
                        .setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                }
            }
        }

        // The button is enabled only when all three fields are non-empty. The click still
        // re-validates, because the watcher tests untrimmed text and checks neither length nor
        // matching.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {

            // The old password is only trimmed; it gets no length check here.
            val oldPassword = findViewById<AppCompatEditText>(R.id.edt_old_password).text.toString().trim()

            val newPassword =
                findViewById<AppCompatEditText>(R.id.edt_new_password).text.toString().trim()

            // Same 6 to 12 range as the focus check. A failure shows a toast and stops before
            // verification.
            if (newPassword.length < 6 || newPassword.length > 12) {
                showToast(this, getString(R.string.plz_login_pwd))
                return@setOnClickListener
            }

            // 确认密码需与新密码一致
            val confirmPanword =
                findViewById<AppCompatEditText>(R.id.edt_confirm_pwd).text.toString().trim()
            if (confirmPanword != newPassword) {
                showToast(this, getString(R.string.confirm_password_error))
                return@setOnClickListener
            }

            // Passes both trimmed passwords, wrapped in a ResetPwdBean, and the number 100 to the
            // verification screen for the reset-password scene.
            VerifyActivity.start(
                this,
                VerifyScene.RESET_PASSWORD,
                ResetPwdBean(oldPassword,newPassword),
                100
            )
        }

        // Each eye icon toggles the visibility of its own field only.
        findViewById<ImageView>(R.id.iv_eyes_old).setOnClickListener {
            setEditHideMethod(
                findViewById(R.id.edt_old_password),
                findViewById(R.id.iv_eyes_old)
            )
        }
        findViewById<ImageView>(R.id.iv_eyes_pwd).setOnClickListener {
            setEditHideMethod(findViewById(R.id.edt_new_password), findViewById(R.id.iv_eyes_pwd))
        }
        findViewById<ImageView>(R.id.iv_eyes_confirm).setOnClickListener {
            setEditHideMethod(findViewById(R.id.edt_confirm_pwd), findViewById(R.id.iv_eyes_confirm))
        }
    }

    // 监听输入框变化
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
            // 空实现，不需要处理
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // 空实现，不需要处理
        }

        // Runs after a change in any of the three fields and reads all of them, not only the
        // edited one, because the button state depends on the combination.
        override fun afterTextChanged(s: Editable?) {
            val password = findViewById<AppCompatEditText>(R.id.edt_old_password).text.toString()
            val NewPassword = findViewById<AppCompatEditText>(R.id.edt_new_password).text.toString()
            val confirm = findViewById<AppCompatEditText>(R.id.edt_confirm_pwd).text.toString()
            // 只有当三个密码框都不为空时，才启用确认按钮
            val isEnable = password.isNotEmpty() && NewPassword.isNotEmpty() && confirm.isNotEmpty()
            findViewById<TextView>(R.id.tv_confirm).isEnabled = isEnable
        }
    }

    /**
     * Decides by comparing against the shared PasswordTransformationMethod instance. A masked
     * field becomes plain text with the eyes-on icon. Any other state, including no transformation
     * set, becomes masked with the eyes-off icon.
     */
    private fun setEditHideMethod(editText: EditText, hideImageView: ImageView) {
        if (editText.transformationMethod == PasswordTransformationMethod.getInstance()) {
            hideImageView.setImageResource(R.drawable.ic_eyes_on)
            editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            hideImageView.setImageResource(R.drawable.ic_eyes_off)
            editText.transformationMethod = PasswordTransformationMethod.getInstance()
        }
    }

    /**
     * Adds a missing-authenticator notice in front when there is no user bean or google_bind is
     * false. Otherwise only the limit text is shown.
     */
    private fun showWithdrawLimitDialog() {
        val userBean = UserInfo.getInstance().getUserBean()
        var content = ""
        if (userBean != null && userBean.google_bind) {
            content = "${getString(R.string.change_password_limit_desc)}${getString(R.string.withdraw_limit)}"
        } else {
            content = "${getString(R.string.account_none_google_auth)}${getString(R.string.change_password_limit_desc)}${getString(R.string.withdraw_limit)}"
        }
        val dialog = ReminderDialog(
            this@ResetPwdActivity, content
        )
        // Outside taps cannot dismiss the dialog. When the dialog invokes its cancel callback,
        // this activity finishes as well.
        dialog.setCanceledOnTouchOutside(false)
        dialog.cancelCallback = object : ReminderDialog.CancelCallback {
            override fun callback() {
                finish()
            }
        }
        dialog.show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_pwd
    }

    /**
     * Acts only on RESULT_CANCELED with an Intent whose "data" extra equals the blank-password
     * error key. In that case the old-password field gets error styling, which its focus listener
     * clears again. Any other result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_CANCELED) {
            if (data != null) {
                val result = data.getStringExtra("data")
                if (result == "api.user.login.blank_pwd.error") {
                    findViewById<TextView>(R.id.tv_old_password_error)?.visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_old_password)
                        ?.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                }
            }
        }
    }

}

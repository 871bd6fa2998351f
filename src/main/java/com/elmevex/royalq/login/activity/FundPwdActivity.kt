/*
 * Lets the user set a new six-digit fund password and hands it to VerifyActivity for verification
 * under the RESET_FUND_PWD scene. On entry a reminder dialog about withdrawal limits is shown, and
 * cancelling that dialog closes the screen. A single text watcher, a focus listener and the
 * confirm click work together on the two input fields. The watcher enables the button and the
 * focus listener flags a mismatch. The confirm click repeats both the length check and the match
 * check before anything leaves the screen.
 */
package com.elmevex.royalq.login.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.ReminderDialog
import com.elmevex.royalq.member.VerifyActivity
import com.elmevex.royalq.module.VerifyScene
import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import kotlinx.android.synthetic.main.activity_fund_pwd.*

class FundPwdActivity : BaseSwipeActivity() {
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this,true)
        val userBean = UserInfo.instance.userBean
        // Only a bound account gets the short text; an unbound account or a null user bean gets
        // the Google-auth notice prefixed to the same limit description.
        val content = if (userBean!=null && userBean.google_bind){
            getString(R.string.change_fund_pwd_limit_desc) + getString(R.string.withdraw_limit)
        }else{
            getString(R.string.account_none_google_auth) + getString(R.string.change_fund_pwd_limit_desc) + getString(R.string.withdraw_limit)
        }

        // The dialog appears every time the screen is created, before any field listeners are
        // attached.
        showWithdrawLimitDialog(content)

        // Both fields share one watcher, so any edit recomputes the button state from both values
        // together.
        edt_trade_pwd.addTextChangedListener(textWatcher)
        edt_confirm_pwd.addTextChangedListener(textWatcher)

        // Gaining focus clears a shown mismatch error. Losing focus flags an error only when the
        // trimmed confirm text is non-empty and differs, so an empty field is never marked.
        edt_confirm_pwd.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus){
                tv_confirm_pwd_error.visibility = View.GONE
                ll_confirm_pwd.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }else{
                val pwd = edt_trade_pwd.text.toString().trim()
                val confirmPwd = edt_confirm_pwd.text.toString().trim()
                if (confirmPwd.isNotEmpty() && confirmPwd != pwd){
                    tv_confirm_pwd_error.visibility = View.VISIBLE
                    ll_confirm_pwd.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                }
            }
        }

        iv_eyes_pwd.setOnClickListener {
            setEditHideMethod(edt_trade_pwd,iv_eyes_pwd)
        }

        iv_eyes_confirm.setOnClickListener {
            setEditHideMethod(edt_confirm_pwd,iv_eyes_confirm)
        }

        tv_confirm.setOnClickListener {
            val pwd = edt_trade_pwd.text.toString().trim()
            val confirmPwd = edt_confirm_pwd.text.toString().trim()

            // The check runs on trimmed text, so "12345 " trims to "12345" with length 5 and is
            // rejected even though the watcher had enabled the button.
            if (pwd.length!=6){
                showToast(this,getString(R.string.set_trade_pwd))
                return@setOnClickListener
            }

            if (confirmPwd != pwd){
                showToast(this,getString(R.string.confirm_pwd_dif))
                return@setOnClickListener
            }

            // The screen submits nothing itself; the validated password travels to VerifyActivity
            // together with the scene.
            VerifyActivity.start(this, VerifyScene.RESET_FUND_PWD, pwd)
        }
    }

    private fun showWithdrawLimitDialog(content :String) {
        val limitDialog = ReminderDialog(this, content)
        limitDialog.setCanceledOnTouchOutside(false)
        // The cancel callback finishes the activity, so the user cannot reach the form without
        // accepting the reminder.
        limitDialog.setCancelCallback(object : ReminderDialog.CancelCallback {
            override fun callback() {
                finish()
            }
        })
        limitDialog.show()
    }

    override fun getLayoutId() = R.layout.activity_fund_pwd

    /**
     * 切换密码的显示与隐藏
     */
    private fun setEditHideMethod(hideEditText: EditText,hideImageView:ImageView) {
        // The check uses identity with the shared password instance, so any other transformation
        // counts as visible and a click masks the field again.
        if (hideEditText.transformationMethod == PasswordTransformationMethod.getInstance()) {
            hideImageView.setImageResource(R.drawable.ic_eyes_on)
            hideEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            hideImageView.setImageResource(R.drawable.ic_eyes_off)
            hideEditText.transformationMethod = PasswordTransformationMethod.getInstance()
        }
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        // Uses untrimmed text, so whitespace alone enables the button; the stricter trimmed checks
        // happen on click.
        override fun afterTextChanged(editable: Editable?) {
            val pwd = edt_trade_pwd.text.toString()
            val confirmPwd = edt_confirm_pwd.text.toString()

            if (pwd.isNotEmpty() && confirmPwd.isNotEmpty()){
                tv_confirm.isEnabled = true
            }else{
                tv_confirm.isEnabled = false
            }

        }
    }
}

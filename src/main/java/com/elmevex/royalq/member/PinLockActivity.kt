/*
 * Runs a PIN screen in three modes chosen by an intent extra: creating a passcode, removing it,
 * and verifying it at unlock. Digit taps collect in a list, refreshNumber mirrors the count onto
 * the dot indicators that initNumberView builds, and numberFinish joins and checks the digits once
 * the list reaches passcodeLength. In remove and verify modes the stored passcode is loaded first,
 * and a biometric prompt, when available, can close the screen without any digits. Five wrong
 * entries, or confirming sign out in verify mode, clear the session and open the login screen.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.elmevex.royalq.R
import com.elmevex.royalq.login.activity.LoginActivity
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.finger.BiometricPromptManager
import io.dcloud.component.common.utils.UserInfo
import kotlinx.android.synthetic.main.activity_pin_lock.*
import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.login.LogoutHelper

class PinLockActivity : BaseActivity() {

    companion object {

        /**
         * Key for the mode extra; any value other than TYPE_OPEN_PIN is handled as an unlock of
         * the stored passcode.
         */
        const val EXTRA_TYPE = "EXTRA_TYPE"
        const val TYPE_OPEN_PIN = "TYPE_OPEN_PIN"
        const val TYPE_CLOSE_PIN = "TYPE_CLOSE_PIN"
        const val TYPE_PIN_VERIFY = "TYPE_PIN_VERIFY"

        /**
         * Starts the screen from any Context with the chosen mode string.
         */
        fun start(context: Context, type: String) {
            val intent = Intent(context, PinLockActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            context.startActivity(intent)
        }

    }

    private var type: String? = null
    /**
     * In create mode this holds the first entry until it is confirmed; in the other modes it holds
     * the stored passcode.
     */
    private var passcode: String? = null
    /**
     * Digits entered so far, one string per tap; created on the first tap and emptied by
     * numberFinish.
     */
    private var unlockPwdList: MutableList<String>? = null
    /**
     * Wrong attempts left before a forced logout.
     */
    private var remainingCount = 5
    private var passcodeLength = 6
    private var mManager: BiometricPromptManager? = null
    private var biometricEnable : Boolean = false


    override fun getLayoutId(): Int {
        return R.layout.activity_pin_lock
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        type = intent?.getStringExtra(EXTRA_TYPE)
        // Only create mode skips loading the stored passcode and starting biometrics.
        if (type == TYPE_OPEN_PIN) {
            tv_title.text = getString(R.string.create_passcode)
        } else {
            passcode = SPUtils.getInstance().getString("sp_pin_passcode")
            tv_title.text = getString(R.string.unlock_passcode)

            //检查生物识别硬件
            checkBiometricHardware()
            //开启验证生物识别
            authenticate()

        }
        initNumberView()

        tv_cancel.setOnClickListener {
            // In verify mode cancel only offers sign out, so the screen cannot be closed while the
            // session stays signed in.
            if (type == TYPE_PIN_VERIFY) {
                AlertDialog.Builder(this)
                        .setMessage(getString(R.string.sign_out_tips))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.sign_out)) { dialog, which ->
                            dialog?.dismiss()
                            logout(false)
                        }.show()
            } else {
                finish()
            }
        }

        ic_delete.setOnClickListener {
            // Ignores delete when nothing has been entered, so removeAt never gets an index of -1.
            if (unlockPwdList.isNullOrEmpty()) {
                return@setOnClickListener
            }
            unlockPwdList?.removeAt(unlockPwdList!!.size - 1)
            refreshNumber()
        }


        tv_number_0.setOnClickListener(numberClickListener)
        tv_number_1.setOnClickListener(numberClickListener)
        tv_number_2.setOnClickListener(numberClickListener)
        tv_number_3.setOnClickListener(numberClickListener)
        tv_number_4.setOnClickListener(numberClickListener)
        tv_number_5.setOnClickListener(numberClickListener)
        tv_number_6.setOnClickListener(numberClickListener)
        tv_number_7.setOnClickListener(numberClickListener)
        tv_number_8.setOnClickListener(numberClickListener)
        tv_number_9.setOnClickListener(numberClickListener)
    }

    /**
     * Overridden without calling super, so the back key does nothing here.
     */
    override fun onBackPressed() {
    }

    private val numberClickListener: View.OnClickListener = View.OnClickListener { v ->
        val number = when (v.id) {
            R.id.tv_number_1 -> "1"
            R.id.tv_number_2 -> "2"
            R.id.tv_number_3 -> "3"
            R.id.tv_number_4 -> "4"
            R.id.tv_number_5 -> "5"
            R.id.tv_number_6 -> "6"
            R.id.tv_number_7 -> "7"
            R.id.tv_number_8 -> "8"
            R.id.tv_number_9 -> "9"
            else -> "0"
        }
        // A full list is checked again instead of taking another digit.
        if ((unlockPwdList?.size ?: 0) >= passcodeLength) {
            numberFinish()
        } else {
            if (unlockPwdList == null) {
                unlockPwdList = mutableListOf()
            }
            unlockPwdList!!.add(number)
            refreshNumber()

            // Checks right after the digit that fills the list, so the sixth tap submits at once.
            if ((unlockPwdList?.size ?: 0) >= passcodeLength) {
                numberFinish()
            }
        }
    }

    override fun onPause() {
        // Closes any open biometric prompt when the screen leaves the foreground.
        mManager?.dismissAuthenticate()
        super.onPause()
    }

    private fun initNumberView() {
        ll_password?.removeAllViews()
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The margin applies only from the second dot, so it spaces the dots apart without
        // indenting the first one.
        layoutParams.marginStart = SizeUtils.dp2px(24f)
        for (index in 0 until passcodeLength) {
            val icon = ImageView(this@PinLockActivity)
            icon.setImageResource(R.drawable.bg_lock_input_selector)
            icon.isSelected = false
            if (index > 0) {
                ll_password?.addView(icon, layoutParams)
            } else {
                ll_password?.addView(icon)
            }
        }
    }

    private fun refreshNumber() {
        val childCount = ll_password?.childCount ?: 0
        val number = unlockPwdList?.size ?: 0
        // Skips the update until the dots have been built.
        if (childCount >= passcodeLength) {
            ll_password?.let {
                for (index in 0 until passcodeLength) {
                    // With 2 digits entered, dots 0 and 1 are selected and dots 2 to 5 are not.
                    it.getChildAt(index).isSelected = number > index
                }
            }
        }
    }

    private fun numberFinish() {

        val stringBuilder = StringBuilder()
        if (!unlockPwdList.isNullOrEmpty()) {
            for (number in unlockPwdList!!) {
                stringBuilder.append(number)
            }
        }

        // The list is cleared before the check, so every outcome starts the next attempt empty.
        unlockPwdList?.clear()
        refreshNumber()

        if (type == TYPE_OPEN_PIN) {
            // The first complete entry is kept and the user is asked to type it again; the second
            // entry is compared with it.
            if (passcode.isNullOrEmpty()) {
                passcode = stringBuilder.toString()
                tv_title.text = getString(R.string.confirm_passcode)
            } else {
                if (passcode == stringBuilder.toString()) {
                    SPUtils.getInstance().put("sp_pin_passcode", stringBuilder.toString())
                    finish()
                } else {
                    // A mismatch drops the first entry, so the user must create and confirm the
                    // passcode again.
                    passcode = null
                    tv_title.text = getString(R.string.create_passcode)
                    AlertDialog.Builder(this)
                            .setMessage(getString(R.string.passcode_not_match))
                            .setPositiveButton(getString(R.string.ok), null).show()
                }
            }
        } else {
            // Both the length and the value must match the stored passcode.
            if (stringBuilder.toString().length == passcodeLength && stringBuilder.toString() == passcode) {
                if (type == TYPE_CLOSE_PIN) {
                    // On a correct entry in remove mode, the stored passcode is cleared before the
                    // screen closes.
                    SPUtils.getInstance().put("sp_pin_passcode", "")
                }
                finish()
            } else {
                // Starting at 5, the first miss shows 4 remaining; the fifth miss reaches 0 and
                // triggers logout(true).
                remainingCount--
                tv_message.visibility = View.VISIBLE
                tv_message.text = String.format(getString(R.string.remaining), remainingCount)
                if (remainingCount <= 0) {
                    logout(true)
                }
            }
        }
    }

    /**
     * Clears the local user data and token, logs out of the NIM service, then replaces the
     * activity stack with the login screen.
     */
    private fun logout(pinError: Boolean) {
        UserInfo.getInstance().setUserInfo(null)
        Preferences.saveUserToken("")
        LogoutHelper.logout()
        NIMClient.getService(AuthService::class.java).logout()
        UserInfo.getInstance().logout()

        // pinError tells the login screen whether the logout came from too many wrong PIN entries.
        LoginActivity.start(this@PinLockActivity, false, pinError)
        // Finishes every tracked activity except LoginActivity, so the user cannot go back into
        // the session.
        ActivityCollector.finishAll(LoginActivity::class.java)
        finish()
    }

    /**
     * 检查是否支持生物识别
     */
    private fun checkBiometricHardware() {
        val title = String.format(getString(R.string.unlock), getString(R.string.app_name))
        mManager = BiometricPromptManager.from(this, title, getString(R.string.use_pin))
        // Records whether the prompt can be used; authenticate reads this flag.
        biometricEnable=mManager!!.isBiometricPromptEnable
    }

    //开始验证
    private fun authenticate() {
        // Without biometric support nothing starts, and only the keypad is left.
        if(biometricEnable){
            mManager?.authenticate(object :BiometricPromptManager.OnBiometricIdentifyCallback{

                // Only the success callbacks act; a failure, error, cancel or password choice
                // leaves the keypad in use.
                override fun onUsePassword() {}


                // Success clears the stored passcode in remove mode, as a correct PIN does, then
                // closes the screen.
                override fun onSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    if (type == TYPE_CLOSE_PIN) {
                        SPUtils.getInstance().put("sp_pin_passcode", "")
                    }
                    finish()
                }

                override fun onFailed() {}

                override fun onError(code: Int, reason: String?) {}

                override fun onCancel() {}

                // Success result from the FingerprintManager path, handled the same way as the
                // BiometricPrompt success.
                override fun onSucceeded(result: FingerprintManager.AuthenticationResult?) {
                    if (type == TYPE_CLOSE_PIN) {
                        SPUtils.getInstance().put("sp_pin_passcode", "")
                    }
                    finish()
                }

            })
        }
    }
}

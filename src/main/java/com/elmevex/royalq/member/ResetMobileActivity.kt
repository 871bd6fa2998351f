/*
 * Lets a signed-in user replace the account's mobile number by proving control of both the current
 * number and the new one. On start it shows a reminder dialog whose cancel closes the screen. It
 * then makes sure the shared SystemCenter area and location lists are loaded, fetching the area
 * list first and the location list second, before choosing a default dialing code. Each of the two
 * send buttons requests an SMS code and runs its own Timer countdown, while one TextWatcher
 * enables confirm only when all three fields are filled. Confirm hands the combined request to
 * VerifyActivity, and the area picker's result is read back in onActivityResult.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.ReminderDialog
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.module.AreaBean
import com.elmevex.royalq.module.MobileUpdateRequest
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_reset_mobile.*

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * 两步验证(重设手机)
 */
class ResetMobileActivity : BaseSwipeActivity() {
    /**
     * Request codes passed to startActivityForResult for the area picker and the verification
     * screen.
     */
    companion object {
        const val CODE_AREA = 100
        const val CODE_VERIFY = 101
    }

    /**
     * Each send button owns one Timer. A non-null value means that countdown is running, and it
     * blocks a second one from starting.
     */
    private var mTimer:Timer? = null
    private var mNewTimer:Timer? = null

    /**
     * Seconds left before the old-number and new-number buttons may resend. Both restart from
     * Constants.SMS_RESEND_TIME when a countdown starts.
     */
    private var reSendTime = Constants.SMS_RESEND_TIME
    private var reSendNewTime = Constants.SMS_RESEND_TIME
    /**
     * Dialing code without a plus sign, joined to the new number as areaCode_number.
     * refreshAreaCode or the picker result replaces it.
     */
    private var areaCode:String? = "886"

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        tv_phone.text = OtherUtils.getMaskMobile(UserInfo.getInstance().userBean?.mobile)
        // Users without Google auth bound get an extra notice placed before the same limit text.
        showWithdrawLimitDialog(
            if (UserInfo.getInstance().userBean?.google_bind != true) {
                getString(R.string.account_none_google_auth) + getString(R.string.change_mobile_limit_desc) + getString(R.string.withdraw_limit)
            } else {
                getString(R.string.change_mobile_limit_desc) + getString(R.string.withdraw_limit)
            }
        )
        // refreshAreaCode needs the area list and, for the country match, the location list. The
        // missing lists are fetched in that order, and each success chains to the next step. When
        // both are cached, the code is chosen at once.
        if (SystemCenter.getInstance().mobileAreaList.isNullOrEmpty()) {
            getMobileAreaList()
        } else {
            if (SystemCenter.getInstance().locationList.isNullOrEmpty()) {
                locationList()
            } else {
                refreshAreaCode()
            }
        }
        // One watcher on all three inputs re-checks the confirm state after any edit.
        edt_old_sms_code.addTextChangedListener(textWatcher)
        edt_phone.addTextChangedListener(textWatcher)
        edt_sms_code.addTextChangedListener(textWatcher)
        tv_area_code.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivityForResult(Intent(this, AreaCodeActivity::class.java), CODE_AREA)
        }
        tv_send_old_code.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The old number is sent exactly as stored on the user, with no area prefix added.
            // With no stored number the tap does nothing.
            val mobile = UserInfo.getInstance().userBean?.mobile
            if (mobile.isNullOrEmpty()) return@setOnClickListener
            sendMobileCode(mobile, false)
        }
        tv_send_sms_code.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val strNewPhone = edt_phone.text.toString().trim()
            if (strNewPhone.isEmpty()) {
                showToast(this, getString(R.string.plz_phone))
                return@setOnClickListener
            }
            // The new number goes out as areaCode_number, so area 886 with input 123456 gives
            // 886_123456. The confirm request builds the same string.
            sendMobileCode(areaCode + "_" + strNewPhone, true)
        }
        tv_verify_unavailable.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(this, "https://ssr.service.example/safety/resetOption")
        }
        // Only the new number is checked here, because the watcher keeps this button disabled
        // until all three fields are filled. Both SMS codes and the prefixed new number travel in
        // MobileUpdateRequest to VerifyActivity under the RESET_MOBILE scene, started for a result
        // with CODE_VERIFY.
        tv_confirm.setOnClickListener {
            val strOldSmsCode = edt_old_sms_code.text.toString().trim()
            val strNewPhone = edt_phone.text.toString().trim()
            val strSmsCode = edt_sms_code.text.toString().trim()
            if (strNewPhone.isEmpty()) {
                showToast(this, getString(R.string.plz_phone))
                return@setOnClickListener
            }

            VerifyActivity.start(
                this,
                VerifyScene.RESET_MOBILE,
                MobileUpdateRequest(
                    areaCode + "_" + strNewPhone,
                    strSmsCode,
                    null,
                    null,
                    strOldSmsCode
                ),
                CODE_VERIFY
            )
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it. Its cancel callback finishes this
     * activity, so declining the notice leaves the screen.
     */
    private fun showWithdrawLimitDialog(dialogContent:String) {
        ReminderDialog(this, dialogContent).apply {
            setCanceledOnTouchOutside(false)
            setCancelCallback(object : ReminderDialog.CancelCallback {
                override fun callback() {
                    this@ResetMobileActivity.finish()
                }
            })
            show()
        }
    }

    /**
     * Picks the dialing code in three tiers. First is the area whose country_code equals the
     * area_code of the location whose id is the user's country. Next is the area whose ab equals
     * the device locale's country, and last is the first area. For example, if the user's country
     * maps to area_code 44 and 44 is in the list, 44 wins even when the locale matches another
     * entry. If several areas match the locale, the last one wins. Nothing changes when the area
     * list is empty.
     */
    private fun refreshAreaCode(){
        val areaList = SystemCenter.getInstance().mobileAreaList
        if (!areaList.isNullOrEmpty()) {
            val country = UserInfo.getInstance().userBean?.props?.country ?: 0
            val locationList = SystemCenter.getInstance().locationList
            // A missing user country becomes 0, which only matches a location with id 0. With no
            // match, areaId stays null and the first tier is skipped.
            val areaId = if (locationList.isNullOrEmpty()) null else locationList.find { it.id == country }?.area_code
            var areaCode:String? = null
            var areaLangCode:String? = null
            for (area in areaList) {
                if (!areaId.isNullOrEmpty() && area.country_code == areaId) {
                    areaCode = area.country_code
                }
                if (area.ab == Locale.getDefault().country) {
                    areaLangCode = area.country_code
                }
            }
            this.areaCode = if (areaCode.isNullOrEmpty()) {
                if (areaLangCode.isNullOrEmpty()) areaList[0].country_code else areaLangCode
            } else areaCode
            tv_area_code.text = "+${this.areaCode}"
        }
    }

    /**
     * Caches the result in SystemCenter so later visits skip the request. It then continues to the
     * location list, or straight to refreshAreaCode if that list is already present.
     */
    private fun getMobileAreaList() {
        MemberHttpManager.getApiService().getMobileAreaList().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AreaBean>>() {
                override fun onSuccess(t: List<AreaBean>?) {
                    SystemCenter.getInstance().setMobileAreaList(t)
                    if (SystemCenter.getInstance().locationList.isNullOrEmpty()) {
                        locationList()
                    } else {
                        refreshAreaCode()
                    }
                }
            })
    }

    /**
     * Stores the result in SystemCenter and, when non-empty, also saves it as JSON under
     * sp_location_list. refreshAreaCode runs even on an empty result, and then falls back to the
     * locale or the first entry.
     */
    private fun locationList() {
        MemberHttpManager.getApiService().locationList(500).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<LocationBean>() {
                override fun onSuccess(t: List<LocationBean>?, total: Int) {
                    SystemCenter.getInstance().setLocationList(t)
                    if (!t.isNullOrEmpty()) {
                        SPUtils.getInstance().put("sp_location_list", Gson().toJson(t))
                    }
                    refreshAreaCode()
                }
            })
    }

    /**
     * Both buttons send this request with the same type value, and isNewPhone only picks which
     * countdown starts. The countdown starts only after a successful response, so a failed send
     * leaves the button usable.
     */
    private fun sendMobileCode(account: String?, isNewPhone: Boolean) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", 2)
        jsonObject.addProperty("account", account)
        MemberHttpManager.getApiService().sendMobileCode(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<JsonObject>())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    if (isNewPhone) {
                        startNewTimer()
                    } else {
                        startTimer()
                    }
                }
            })
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        // Confirm is enabled only when the old code, new number and new code are all non-empty
        // after trimming. Input made only of spaces counts as empty.
        override fun afterTextChanged(s: Editable?) {
            val strOldSmsCode = edt_old_sms_code.text.toString().trim()
            val strNewPhone = edt_phone.text.toString().trim()
            val strNewSmsCode = edt_sms_code.text.toString().trim()
            if (!strOldSmsCode.isEmpty() && !strNewPhone.isEmpty() && !strNewSmsCode.isEmpty()) {
                tv_confirm.setEnabled(true)
            } else {
                tv_confirm.setEnabled(false)
            }
        }
    }

    /**
     * Disables the old-number button and shows the full count at once, then ticks every second
     * after a one-second delay. With N = SMS_RESEND_TIME, the label shows N, N-1 and so on down to
     * 0. On the next tick, about N+1 seconds in, the count reaches -1, the button is enabled again
     * and the timer is cancelled. A call while a countdown is running is ignored.
     */
    internal fun startTimer() {
        if (mTimer == null) {
            reSendTime = Constants.SMS_RESEND_TIME
            tv_send_old_code.setEnabled(false)
            tv_send_old_code.text = String.format(getString(R.string.resend_time_down),
                reSendTime
            )
            mTimer = Timer()
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on a background thread, so the counter and all view updates
                    // are posted to the UI thread.
                    runOnUiThread {
                        reSendTime--
                        if (reSendTime >= 0) {
                            tv_send_old_code.text = String.format(getString(R.string.resend_time_down),
                                reSendTime
                            )
                        } else {
                            tv_send_old_code.setEnabled(true)
                            tv_send_old_code.text = getString(R.string.get_verify_code)
                            cancelTimer()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * Nulling the field after cancel lets the next startTimer create a fresh Timer, since a
     * cancelled java.util.Timer cannot be scheduled again.
     */
    private fun cancelTimer() {
        if (mTimer != null) {
            mTimer?.cancel()
            mTimer = null
        }
    }

    /**
     * Runs the same countdown as startTimer, but for the new-number button with its own counter
     * and Timer, so both countdowns can run at once.
     */
    internal fun startNewTimer() {
        if (mNewTimer == null) {
            reSendNewTime = Constants.SMS_RESEND_TIME
            tv_send_sms_code.setEnabled(false)
            tv_send_sms_code.text = String.format(getString(R.string.resend_time_down),
                reSendNewTime
            )
            mNewTimer = Timer()
            mNewTimer?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        reSendNewTime--
                        if (reSendNewTime >= 0) {
                            tv_send_sms_code.text = String.format(getString(R.string.resend_time_down),
                                reSendNewTime
                            )
                        } else {
                            tv_send_sms_code.setEnabled(true)
                            tv_send_sms_code.text = getString(R.string.get_verify_code)
                            cancelNewTimer()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * Cleared the same way as mTimer, so a later startNewTimer builds a new Timer.
     */
    private fun cancelNewTimer() {
        if (mNewTimer != null) {
            mNewTimer?.cancel()
            mNewTimer = null
        }
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CODE_AREA -> {
                // The picked code arrives in the area_code extra. A cancelled pick or missing data
                // keeps the current code.
                if (resultCode == RESULT_OK && data != null) {
                    areaCode = data.getStringExtra("area_code")
                    tv_area_code.text = "+$areaCode"
                }
            }
        }
    }

    /**
     * Both timers are cancelled so their background threads stop posting ticks that would touch
     * this activity's views after it is destroyed.
     */
    override fun onDestroy() {
        cancelTimer()
        cancelNewTimer()
        super.onDestroy()
    }

    override fun getLayoutId(): Int = R.layout.activity_reset_mobile
}

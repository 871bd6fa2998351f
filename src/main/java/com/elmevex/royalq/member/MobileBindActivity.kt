/*
 * Binds a phone number to the account by collecting an area code and number, requesting an SMS
 * code and handing both to VerifyActivity, whose outcome comes back through onActivityResult. On
 * start it fills two lookup lists held in SystemCenter: the area list first, then the location
 * list. Each fetch continues the chain from its success callback, so refreshAreaCode runs only
 * after the lists it reads are in place. The SMS send count kept in UserInfo drives the free-sends
 * label. Each successful send raises that count and starts a one-second countdown that locks the
 * send button; onDestroy cancels it.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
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
import kotlinx.android.synthetic.main.activity_mobile_bind.*
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class MobileBindActivity : BaseSwipeActivity() {

    /**
     * Request codes that let onActivityResult tell the area picker's result from the verification
     * screen's result.
     */
    companion object { const val CODE_AREA = 100; const val CODE_VERIFY = 101 }
    /**
     * Null means no countdown is running; startTimer checks this and cancelNewTimer restores it.
     */
    private var mTimer: Timer? = null
    /**
     * Seconds left before another code can be requested; startTimer resets it at every new
     * countdown.
     */
    private var reSendTime = Constants.SMS_RESEND_TIME
    /**
     * Joined to the typed number as "code_number" in both requests; replaced by refreshAreaCode or
     * by the area picker's result.
     */
    private var areaCode: String? = "886"

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        edt_phone.addTextChangedListener(textWatcher)
        edt_sms_code.addTextChangedListener(textWatcher)
        // When the area list is cached but the location list is not, only locationList runs, and
        // it ends by calling refreshAreaCode itself.
        if (SystemCenter.getInstance().mobileAreaList.isNullOrEmpty()) {
            getMobileAreaList()
        } else if (SystemCenter.getInstance().locationList.isNullOrEmpty()) {
            locationList()
        } else {
            refreshAreaCode()
        }
        // Only a null count triggers a fetch; a cached value, including 0, is shown straight away.
        if (UserInfo.getInstance().sendSmsCount == null) {
            focusInfo()
        } else {
            refreshSmsFeeDesc()
        }

        tv_area_code.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The chosen code comes back in onActivityResult under CODE_AREA.
            startActivityForResult(Intent(this, AreaCodeActivity::class.java), CODE_AREA)
        }

        // Focusing the code field clears the error text and red border that a failed verification
        // sets in onActivityResult.
        edt_sms_code.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                tv_email_code_error.visibility = View.GONE
                edt_sms_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }

        tv_send_sms_code.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            val account = edt_phone.text.toString().trim()
            if (account.isEmpty()) {
                showToast(this, getString(R.string.plz_phone))
                return@setOnClickListener
            }
            // For area code "886" and typed "912345678" the account sent is "886_912345678".
            sendMobileCode("${areaCode}_$account")
        }

        tv_confirm.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            val account = edt_phone.text.toString().trim()
            if (account.isEmpty()) {
                showToast(this, getString(R.string.plz_phone))
                return@setOnClickListener
            }
            val verifyCode = edt_sms_code.text.toString().trim()
            if (account.isEmpty()) {
                showToast(this, getString(R.string.plz_phone))
                return@setOnClickListener
            }
            // The request carries the same "code_number" account plus the typed code; a failed
            // check returns under CODE_VERIFY.
            VerifyActivity.start(this, VerifyScene.BIND_MOBILE, MobileUpdateRequest("${areaCode}_$account", verifyCode), CODE_VERIFY)
        }
    }

    /**
     * Shared by both fields, so editing either one re-checks both. Whitespace-only input trims to
     * empty and keeps confirm disabled.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(s: Editable?) {
            val account = edt_phone.text.toString().trim()
            val verifyCode = edt_sms_code.text.toString().trim()
            tv_confirm.isEnabled = account.isNotEmpty() && verifyCode.isNotEmpty()
        }
    }

    /**
     * With no area list this does nothing, and the current areaCode and label stay as they are.
     */
    private fun refreshAreaCode() {
        val areaList = SystemCenter.getInstance().mobileAreaList
        if (!areaList.isNullOrEmpty()) {
            // A missing user, props or country gives 0. If no location has that id, code is null
            // and only the locale or the first entry can be chosen.
            val country = UserInfo.getInstance().userBean?.props?.country ?: 0
            val code = SystemCenter.getInstance().locationList?.find { it.id == country }?.area_code

            // Prefer the user's country, then the device locale, then the first entry
            var bindCode: String? = null
            var localCode: String? = null
            // The loop never breaks, so when several entries match, the last match wins for each
            // variable.
            areaList.forEach {
                if (!code.isNullOrEmpty() && it.country_code == code) {
                    bindCode = it.country_code
                }
                // Locale.getDefault().country is the device's two-letter region, or empty when
                // none is set.
                if (it.ab == Locale.getDefault().country) {
                    localCode = it.country_code
                }
            }
            if (bindCode.isNullOrEmpty()) {
                if (localCode.isNullOrEmpty()) {
                    // The list was checked as non-empty above, so index 0 exists.
                    bindCode = areaList[0].country_code
                } else {
                    bindCode = localCode
                }
            }
            areaCode = bindCode
            tv_area_code.text = "+$areaCode"
        }
    }

    private fun focusInfo() {
        MemberHttpManager.apiService.focusInfo("SendSmsCount")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose<JsonObject>(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // A reply without "data" or without the field stores 0. A stored 0 counts as
                    // fetched, so init will not request the count again.
                    UserInfo.getInstance().sendSmsCount = t.get("data")?.asJsonObject?.get("SendSmsCount")?.asInt ?: 0
                    refreshSmsFeeDesc()
                }
            })
    }

    private fun refreshSmsFeeDesc() {
        val smsTimes = UserInfo.getInstance().sendSmsCount ?: 0
        // Three sends are free. With a count of 1 the label reports 2 left; at 3 or more it shows
        // the fee text instead.
        if (smsTimes < 3) {
            tv_sms_fee.text = String.format(getString(R.string.sms_free_time), (3 - smsTimes))
        } else {
            tv_sms_fee.text = getString(R.string.sms_fee_desc)
        }
    }

    private fun getMobileAreaList() {
        MemberHttpManager.apiService.getMobileAreaList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AreaBean>>() {
                override fun onSuccess(t: List<AreaBean>?) {
                    // Stored even when null, in which case the next init fetches the area list
                    // again.
                    SystemCenter.getInstance().mobileAreaList = t
                    if (SystemCenter.getInstance().locationList.isNullOrEmpty()) {
                        locationList()
                    } else {
                        refreshAreaCode()
                    }
                }
            })
    }

    private fun locationList() {
        MemberHttpManager.apiService.locationList(500)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<LocationBean>() {
                override fun onSuccess(t: List<LocationBean>?, total: Int) {
                    // The list is kept in memory whatever its content, but saved as JSON only when
                    // it is non-empty. refreshAreaCode then runs either way.
                    SystemCenter.getInstance().locationList = t
                    if (!t.isNullOrEmpty()) {
                        val data = Gson().toJson(t)
                        SPUtils.getInstance().put(
                            "sp_location_list", data
                        )
                    }
                    refreshAreaCode()
                }
            })
    }


    private fun sendMobileCode(mobile: String) {
        // The loading dialog shown here is closed in doFinally, on success and on error alike.
        showLoadingDialog()
        val body = JsonObject()
        body.addProperty("type", 2)
        body.addProperty("account", mobile)
        MemberHttpManager.apiService.sendMobileCode(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose<JsonObject>(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The count only rises after a send succeeds, so a failed request does not use
                    // up a free send.
                    UserInfo.getInstance().sendSmsCount = (UserInfo.getInstance().sendSmsCount ?: 0) + 1
                    refreshSmsFeeDesc()
                    startTimer()
                }
            })
    }

    private fun startTimer() {
        // While a countdown runs, further calls do nothing, so timers cannot stack even if a send
        // succeeds twice.
        if (mTimer == null) {
            reSendTime = Constants.SMS_RESEND_TIME
            tv_send_sms_code.isEnabled = false
            tv_send_sms_code.text = String.format(getString(R.string.resend_time_down), reSendTime)
            mTimer = Timer()
            // The first tick fires one second after scheduling, then once every second.
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // On the Timer thread; the count and the view updates are posted to the UI
                    // thread. The label shows 179 after the first second and 0 after 180 seconds.
                    // One tick later the value is -1, so the button is re-enabled and the timer is
                    // stopped.
                    runOnUiThread {
                        reSendTime -= 1
                        if (reSendTime >= 0) {
                            tv_send_sms_code.text = String.format(getString(R.string.resend_time_down), reSendTime)
                        } else {
                            tv_send_sms_code.isEnabled = true
                            tv_send_sms_code.text = getString(R.string.get_verify_code)
                            cancelNewTimer()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * Used when the countdown ends and in onDestroy. Setting the field back to null lets the next
     * successful send start a fresh countdown.
     */
    private fun cancelNewTimer() {
        mTimer?.cancel()
        mTimer = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A failed verification arrives as RESULT_CANCELED with extras. Only this one error code
        // shows the returned message and red border; any other cancellation is ignored.
        if (resultCode == RESULT_CANCELED && data != null && requestCode == CODE_VERIFY) {
            val code = data.getStringExtra("data")
            if (code == "api.user.verified_mobile_code.error") {
                tv_email_code_error.visibility = View.VISIBLE
                tv_email_code_error.text = data.getStringExtra("msg")
                edt_sms_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            }
        } else if (resultCode == RESULT_OK && data != null && requestCode == CODE_AREA) {
            // Stored without checks and used as given in the next send or confirm.
            areaCode = data.getStringExtra("area_code")
            tv_area_code.text = "+$areaCode"
        }
    }


    override fun onDestroy() {
        // Cancelled before super so that no further ticks are scheduled once the activity is
        // destroyed.
        cancelNewTimer()
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mobile_bind
    }

}

/*
 * Shows the details of one security log entry and tells the server that the entry has been read.
 * The companion's start packs a SecurityLogBean into the intent as a Serializable extra, and init
 * reads it back. If no bean arrived, init hides the data block. Otherwise it calls setSecurityLog,
 * which picks the title, colour, icon and message from the bean's type and fills the device, time,
 * location and IP rows from props. It then calls setSecurityLogRead, which sends the bean's id
 * while a loading dialog is shown.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.SecurityLogBean
import com.elmevex.royalq.module.SecurityReadRequest
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_security_log_detail.*
import java.text.SimpleDateFormat
import java.util.Locale

class SecurityLogDetailActivity : BaseSwipeActivity() {

    companion object {

        const val EXTRA_BEAN = "EXTRA_BEAN"

        /**
         * The bean goes in through the Serializable putExtra overload, because init reads it back
         * with getSerializableExtra under the same EXTRA_BEAN key.
         */
        fun start(context: Context, bean: SecurityLogBean) {
            val starter = Intent(context, SecurityLogDetailActivity::class.java)
            starter.putExtra(EXTRA_BEAN, bean)
            context.startActivity(starter)
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_security_log_detail
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // The nullable cast turns a missing extra into null, which init handles by hiding ll_data.
        // An extra of some other type would still throw ClassCastException here.
        val bean = intent?.getSerializableExtra(EXTRA_BEAN) as SecurityLogBean?
        if (bean == null) {
            ll_data.visibility = View.GONE
        } else {
            ll_data.visibility = View.VISIBLE
            setSecurityLog(bean)
            // The read request runs only when a bean exists, so a screen opened without data makes
            // no network call.
            setSecurityLogRead(bean.id)
        }

        tv_contact_service.setOnClickListener {
            // isFastClick drops rapid repeat taps, so the web page is not opened twice.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(this, "https://support.example/feedback")
        }
    }

    /**
     * Every branch sets the same four views to one of two looks. The success look is the green
     * colour, the success icon and security_desc. The reminder look is the red colour, the remind
     * icon and security_remind. The reminder look is used for changeMobile, closeAddrWhite,
     * googleCancel, and a login whose device or IP flag is false.
     */
    private fun setSecurityLog(bean: SecurityLogBean) {
        // 操作类型：changePwd（修改密码）、changeFundPwd（修改资金密码）、setMobile（开启短信验证）、changeMobile（修改短信验证）、setVerifyAnswer（设置密保问题）
        // openAddrWhite（开启地址白名单）、closeAddrWhite（关闭地址白名单）、changeEmail（修改邮箱）、googleBind（谷歌绑定）、googleCancel（谷歌取消）、login（登录）、withdraw（提币）
        // 风控判断：登录时基于设备id、ip地址，判断设备id或ip异常
        when (bean.type) {
            "changePwd" -> {
                tv_log_title.text = mContext.getString(R.string.login_pwd_reset)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
            "changeFundPwd" -> {
                tv_log_title.text = mContext.getString(R.string.fund_pwd_reset)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
            "setMobile" -> {
                tv_log_title.text = mContext.getString(R.string.open_sms_verification)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
            "changeMobile" -> {
                tv_log_title.text = mContext.getString(R.string.change_sms_verification)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_FB5958))
                iv_icon.setImageResource(R.drawable.ic_security_remind)
                tv_message.text = getString(R.string.security_remind)
            }
            "setVerifyAnswer" -> {
                tv_log_title.text = mContext.getString(R.string.turn_on_question)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
            "openAddrWhite" -> {
                tv_log_title.text = mContext.getString(R.string.turn_on_white)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
            "closeAddrWhite" -> {
                tv_log_title.text = mContext.getString(R.string.turn_off_white)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_FB5958))
                iv_icon.setImageResource(R.drawable.ic_security_remind)
                tv_message.text = getString(R.string.security_remind)
            }
            "changeEmail" -> {
                tv_log_title.text = mContext.getString(R.string.email_reset)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
            "googleBind" -> {
                tv_log_title.text = mContext.getString(R.string.google_bind)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
            "googleCancel" -> {
                tv_log_title.text = mContext.getString(R.string.google_unbind)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_FB5958))
                iv_icon.setImageResource(R.drawable.ic_security_remind)
                tv_message.text = getString(R.string.security_remind)
            }
            "withdraw" -> {
                tv_log_title.text = mContext.getString(R.string.withdraw_success)
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
            "login" -> {
                // A flag counts as abnormal only when it is explicitly false; null props or a
                // missing key fall through to the login-success branch. The device check comes
                // first, so isDeviceId=false together with isGeoIp=false shows the device-change
                // title. A non-Boolean value under either key makes the cast throw.
                val isDeviceId = bean.props?.get("isDeviceId") as Boolean?
                val isGeoIp = bean.props?.get("isGeoIp") as Boolean?
                if (isDeviceId == false) {
                    tv_log_title.text = mContext.getString(R.string.login_device_change)
                    tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_FB5958))
                    iv_icon.setImageResource(R.drawable.ic_security_remind)
                    tv_message.text = getString(R.string.security_remind)
                } else if (isGeoIp == false) {
                    tv_log_title.text = mContext.getString(R.string.login_ip_change)
                    tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_FB5958))
                    iv_icon.setImageResource(R.drawable.ic_security_remind)
                    tv_message.text = getString(R.string.security_remind)
                } else {
                    tv_log_title.text = mContext.getString(R.string.login_success)
                    tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                    iv_icon.setImageResource(R.drawable.ic_security_success)
                    tv_message.text = getString(R.string.security_desc)
                }
            }
            else -> {
                // An unrecognised type gets the success look, with the raw type string as its
                // title.
                tv_log_title.text = bean.type
                tv_log_title.setTextColor(ContextCompat.getColor(this, R.color.color_07B53B))
                iv_icon.setImageResource(R.drawable.ic_security_success)
                tv_message.text = getString(R.string.security_desc)
            }
        }

        // The time and IP rows also sit inside this branch. A log with null props therefore shows
        // neither of them, even though createAt and ip are fields of the bean itself.
        if (bean.props == null) {
            ll_device.visibility = View.GONE
        } else {
            ll_device.visibility = View.VISIBLE
            val device = bean.props?.get("device") as String?
            if (!device.isNullOrEmpty()) {
                tv_device.text = device
                // The match is a case-insensitive substring test: "WebPC Chrome" gets the computer
                // icon and "Android 12" gets the phone icon. A null or empty device leaves
                // tv_device and iv_device as the layout set them.
                if (device.lowercase(Locale.getDefault()).contains("webpc")) {
                    iv_device.setImageResource(R.drawable.ic_security_computer)
                } else {
                    iv_device.setImageResource(R.drawable.ic_security_phone)
                }
            }
            // Locale.ROOT keeps the digits and separators the same whatever the device language;
            // the time zone is still the device default.
            tv_time.text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(bean.createAt)
            val geoIp = bean.props?.get("geoIp") as String?
            if (!geoIp.isNullOrEmpty()) {
                // These rows are only ever switched to VISIBLE here, so when geoIp or ip is empty
                // their visibility comes from the layout.
                ll_address.visibility = View.VISIBLE
                tv_login_address.text = geoIp
            }
            if (!bean.ip.isNullOrEmpty()) {
                ll_ipaddress.visibility = View.VISIBLE
                tv_ip_address.text = bean.ip
            }
        }
    }

    private fun setSecurityLogRead(id: Int) {
        showLoadingDialog()
        // The request body takes a list of ids; this screen always sends a list holding a single
        // id.
        val list = ArrayList<Int>().apply {
            add(id)
        }
        MemberHttpManager.getApiService().setSecurityLogRead(SecurityReadRequest(list))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                // The response body is not read; the only visible effect of the call is the dialog
                // closing.
                override fun onSuccess(t: JsonObject) {

                }

                override fun onError(e: Throwable) {

                }
            })
    }

}

/*
 * Builds the account security center screen, mostly from the cached user held by `UserInfo`. On
 * init it decides whether to show the real-name entry from the user's country: it uses the
 * location list cached in `SystemCenter` and requests a fresh list only when that is not enough.
 * It then wires each row to open its own setup or change screen. On every resume it first labels
 * the rows from the cached user, then fetches the user from the server. It merges that reply into
 * the cached user and relabels, so the cached bean and the location list are the state all methods
 * share.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.AddressManageActivity
import com.elmevex.royalq.login.activity.EmailAuthActivity
import com.elmevex.royalq.login.activity.FundPwdActivity
import com.elmevex.royalq.login.activity.ResetPwdActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_safety.*

/**
 * 安全中心
 */
class SafetyActivity : BaseSwipeActivity(){

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // A missing props object or country becomes 0, which skips the location check entirely, so
        // the real-name entry keeps whatever visibility the layout gives it.
        if ((UserInfo.getInstance().userBean?.props?.country
                ?: 0) != 0
        ) {
            // The cached list is tried first, and the network is used only when it is empty or
            // does not contain the user's country; for example, with country 5 and a cached list
            // lacking id 5, refreshLocation returns false and locationList is requested.
            if (SystemCenter.getInstance().locationList.isNullOrEmpty() ||
                refreshLocation(SystemCenter.getInstance().locationList!!) == false
            ) {
                locationList()
            }

        }

        tv_real_name_auth.setOnClickListener {
            // The click is dropped when OtherUtils.isFastClick() returns true; every handler below
            // except the PIN toggle starts with the same check.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, RealNameAuthActivity::class.java))

        }

        //重置登录密码
        tv_reset_password.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, ResetPwdActivity::class.java))
        }


        //修改绑定邮箱
        tv_reset_email.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            EmailAuthActivity.start(this, VerifyScene.RESET_EMAIL)
        }

        //交易密码
        ll_trade_pwd.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, FundPwdActivity::class.java))
        }

        //问题安全
        ll_question_safe.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, QuestionSafeActivity::class.java))
        }

        //谷歌验证
        ll_google_code.setOnClickListener {
            // There are three routes here: bound with security questions set goes to question
            // verification for the unbind scene, bound without questions goes straight to the
            // cancel screen, and not bound opens the Google setup screen.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            //是否关闭谷歌验证
            if (UserInfo.getInstance().userBean?.google_bind == true) {
                //问题安全验证
                if (UserInfo.getInstance().userBean?.is_verify_question == true) {
                    QuestionAuthActivity.start(this, VerifyScene.UNBIND_GOOGLE)
                } else {
                    startActivity(Intent(this, GoogleCancelActivity::class.java))

                }
            } else {
                startActivity(Intent(this, GoogleAuthShowActivity::class.java))
            }
        }

        //手机短信
        ll_sms_verification.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, MobileAuthShowActivity::class.java))
        }
        //提币地址管理
        tv_withdraw_address.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, AddressManageActivity::class.java))
        }
        //信任设备管理
        tv_trusted_device.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, DeviceManagementActivity::class.java))
        }
        //注销账户
        tv_del_account.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(this,"https://ssr.vendor.example/safety/deleteAccount")
        }

        //Biometrics/PIN
        iv_biometrics_pin.setOnClickListener {
            // The selected state is set in refreshUser from whether a PIN passcode is stored, so a
            // tap asks to close the PIN when one exists and to open one otherwise.
            PinLockActivity.start(
                this,
                if (iv_biometrics_pin.isSelected) "TYPE_CLOSE_PIN" else "TYPE_OPEN_PIN"
            )
        }

    }

    override fun onResume() {
        // This runs on first show and again after returning from any sub-screen. Labels are
        // redrawn at once from the cached user and once more when the server reply arrives.
        super.onResume()
        refreshUser()
        userInfo()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_safety
    }

    // A null cached user makes every flag false, so both labels read "not set" and the question
    // row is shown.
    private fun refreshUser() {

        //交易密码
        tv_trade_pwd.text = if (UserInfo.getInstance().userBean?.fund_pwd_set == true) {
            getString(R.string.already_set)
        } else {
            getString(R.string.no_set)
        }

        //谷歌验证
        tv_google_code.text = if (UserInfo.getInstance().userBean?.google_bind == true) {
            getString(R.string.already_set)
        } else {
            getString(R.string.no_set)
        }

        //问题安全
        if (UserInfo.getInstance().userBean?.is_verify_question == true) {
            // The row is hidden once answers are set; the same flag decides the Google unbind
            // route in init.
            ll_question_safe.visibility = View.GONE
        } else {
            ll_question_safe.visibility = View.VISIBLE
            tv_question_safe.text = getString(R.string.no_set)
        }

        //pin
        val pinPasscode = SPUtils.getInstance().getString("sp_pin_passcode")
        // A missing or empty stored passcode leaves the toggle unselected.
        iv_biometrics_pin.isSelected = !pinPasscode.isNullOrEmpty()
    }


    /**
     * 查询国家验证状态
     */

    private fun refreshLocation(list: List<LocationBean>): Boolean {
        // Returns true when the user's country is in the list, whether or not the view was
        // changed. This method shows or hides the real-name entry by the verified state.
        var isRefresh = false
        // Uses the same 0 default as init; a country of 0 can only match a LocationBean whose id
        // is 0.
        val country = UserInfo.getInstance().userBean?.props?.country ?: 0
        for (locationBean in list) {
            if (locationBean.id == country) {
                // Entries whose certification is 0 leave the real-name entry's visibility
                // untouched.
                if (locationBean.certification != 0) {//非0需实名认证，未认证时显示
                    tv_real_name_auth.visibility =
                        if (UserInfo.getInstance().userBean?.certification_verified != 1) View.VISIBLE else View.GONE
                }
                isRefresh = true
                break
            }
        }
        return isRefresh
    }


    /**
     * 国家地区
     */
    private fun locationList() {
        // The request runs on the io scheduler, delivers on the main thread and is bound to the
        // activity lifecycle, so no callback touches views after it ends.
        MemberHttpManager.getApiService().locationList(500)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<LocationBean>() {

                override fun onSuccess(t: MutableList<LocationBean>?, total: Int) {
                    // A null or empty reply is cached as well, so the next init still sees an
                    // empty list and requests again; only a non-empty list is saved as JSON under
                    // sp_location_list.
                    SystemCenter.getInstance().locationList = t
                    if (!t.isNullOrEmpty()) {
                        SPUtils.getInstance()
                            .put("sp_location_list", Gson().toJson(t))
                        refreshLocation(t)
                    }
                }

            })
    }


    private fun userInfo() {


        MemberHttpManager.getApiService().userInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<UserBean?>() {

                // Errors are ignored; the screen keeps the labels drawn from the cached user.
                override fun onError(e: Throwable) {
                    
                }

                override fun onSuccess(t: UserBean?) {
                    if (t == null) return
                    // The server bean replaces the cached one, but the token and the membership,
                    // invite and instructor fields come from the previous cached bean. When no
                    // bean was cached, autoRenew becomes false and missReward 0.0.
                    UserInfo.getInstance().setUserBean(
                        t.copy(
                            token = UserInfo.getInstance().token,
                            //会员等级
                            userLevel = UserInfo.getInstance().userBean?.userLevel,
                            //到期日期
                            expireAt = UserInfo.getInstance().userBean?.expireAt,
                            //自动续订
                            autoRenew = UserInfo.getInstance().userBean?.autoRenew
                                ?: false,
                            //missReward
                            missReward = UserInfo.getInstance().userBean?.missReward
                                ?: 0.0,
                            invite_imusername = UserInfo.getInstance().userBean?.invite_imusername,
                            //instructor
                            instructor = UserInfo.getInstance().userBean?.instructor,
                            studentTime = UserInfo.getInstance().userBean?.studentTime,
                            canJoinCount = UserInfo.getInstance().userBean?.canJoinCount
                        )
                    )
                    UserInfo.getInstance().updateUserInfo()

                    // The rows are relabelled from the merged bean, and the country check reruns
                    // only when a non-empty location list is cached.
                    refreshUser()
                    SystemCenter.getInstance().locationList?.let {
                        if (it.isNotEmpty()) refreshLocation(it)
                    }

                }
            })
    }

}

/*
 * Shows whether the user has a bound phone number and routes taps to the bind, unbind or
 * change-number screens. When the signed-in user's membership is not valid, those taps are
 * diverted: the user's USDT balance is compared with the activation fee, and a dialog leads to
 * activation or to a deposit. Shared state lives in the SystemCenter and UserInfo singletons. The
 * fee, the mobile area list and the location list are cached in SystemCenter, so later visits can
 * skip network calls. The location list is also saved as JSON in SPUtils.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

class MobileAuthShowActivity : BaseSwipeActivity() {
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        findViewById<AppCompatTextView>(R.id.tv_sms_fee_desc1).text = "1. ${getString(R.string.sms_fee_desc1)}"
        findViewById<AppCompatTextView>(R.id.tv_sms_fee_desc2).text = "2. ${getString(R.string.sms_fee_desc2)}"

        findViewById<TextView>(R.id.tv_change_sms).setOnClickListener {
            // Ignores the tap when OtherUtils.isFastClick() returns true, so a quick double tap
            // does not act twice.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // 检查会员是否已激活
            val userBean = UserInfo.getInstance().userBean
            // Only a non-null user whose membership is not valid is diverted; a null userBean
            // falls through and opens ResetMobileActivity.
            if (userBean != null && !userBean.isMembershipValid) {
                // 会员过期,检查余额并弹窗
                if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                    checkBalanceForActivateWithFee()
                } else {
                    checkBalanceForActivate()
                }
                return@setOnClickListener
            }
            startActivity(Intent(this, ResetMobileActivity::class.java))
        }
        findViewById<ImageView>(R.id.iv_sms_verification).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            //取消绑定
            if (findViewById<ImageView>(R.id.iv_sms_verification).isSelected) {
                startActivity(Intent(this, MobileCancelActivity::class.java))
            } else {
                // 检查会员是否已激活
                val userBean = UserInfo.getInstance().userBean
                if (userBean != null && !userBean.isMembershipValid) {
                    // 会员过期,检查余额并弹窗
                    if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee()
                    } else {
                        checkBalanceForActivate()
                    }
                    return@setOnClickListener
                }
                startActivity(Intent(this, MobileBindActivity::class.java))
            }
        }

        // 预加载地区列表
        val areaList = SystemCenter.getInstance().mobileAreaList
        // Fetches only when the cache is null or empty, so revisiting the screen reuses the list
        // loaded earlier.
        if (areaList == null || areaList.isEmpty()) {
            getMobileAreaList()
        }

        val locations = SystemCenter.getInstance().locationList
        if (locations == null || locations.isEmpty()) {
            locationList()
        }
    }

    /**
     * Re-read on every resume, so the icon and the change-number link reflect the result after
     * returning from the bind or cancel screens.
     */
    override fun onResume() {
        super.onResume()
        val userBean = UserInfo.getInstance().userBean
        val mobile = userBean?.mobile
        if (!mobile.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.iv_sms_verification).isSelected = true
            findViewById<TextView>(R.id.tv_change_sms).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_sms_verification).isSelected = false
            findViewById<TextView>(R.id.tv_change_sms).visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mobile_auth_show
    }

    private fun getMobileAreaList() {
        MemberHttpManager.getApiService().getMobileAreaList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<com.elmevex.royalq.module.AreaBean>>() {
                override fun onSuccess(response: List<com.elmevex.royalq.module.AreaBean>?) {
                    SystemCenter.getInstance().mobileAreaList = response
                }
            })
    }

    private fun locationList() {
        MemberHttpManager.getApiService().locationList(500)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<LocationBean>() {
                override fun onSuccess(response: MutableList<LocationBean>?, total: Int) {
                    // A null or empty response still replaces the in-memory cache. It is written
                    // to SPUtils only when it has entries, so an empty reply keeps the JSON stored
                    // under "sp_location_list".
                    SystemCenter.getInstance().locationList = response
                    if (!response.isNullOrEmpty()) {
                        SPUtils.getInstance().put("sp_location_list", Gson().toJson(response))
                    }
                }
            })
    }

    /**
     * 检查 USDT 余额是否足够激活
     */
    private fun checkBalanceForActivate(activateToIntent: Intent? = null) {
        // Paired with doFinally below, which dismisses the dialog on success, error or disposal.
        showLoadingDialog()
        val userId = UserInfo.getInstance().userBean?.id
        HttpManager.getApiService().account(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<MutableList<com.elmevex.royalq.module.AccountBean>>() {
                override fun onSuccess(response: MutableList<com.elmevex.royalq.module.AccountBean>?) {
                    var balance = "0"
                    // If no entry has asset "USDT", the balance stays "0". If several do, the last
                    // one wins.
                    response?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }

                    // 检查余额是否足够激活
                    val activeFee = SystemCenter.getInstance().activeFee
                    // Falls back to "120" when the cached fee is null or empty.
                    val fee = if (activeFee.isNullOrEmpty()) "120" else activeFee

                    // compareTo returns -1, 0 or 1 and ignores scale, so "> -1" means balance >=
                    // fee. For example, "120.00" against "120" gives 0, which is sufficient.
                    // "119.99" gives -1, which is insufficient.
                    val isSufficient = BigDecimal(balance).compareTo(BigDecimal(fee)) > -1

                    showActivateRequiredDialog(isSufficient, activateToIntent)
                }
            })
    }

    private fun checkBalanceForActivateWithFee(activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        // The "activate_cost" config is fetched first, then flatMap chains the account request.
        // Both therefore run on the io scheduler, and the subscriber sees only the account list.
        apiService.sysConfig("activate_cost")
            .flatMap {
                val feeBean = it.get("data").asString
                // The fee is stored before the account call. Later taps then find a non-empty
                // activeFee and take the cheaper checkBalanceForActivate path. An empty "data"
                // value is stored as "120".
                SystemCenter.getInstance().activeFee = if (feeBean.isNullOrEmpty()) "120" else feeBean
                val userId = UserInfo.getInstance().userBean?.id
                apiService.account(userId)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<MutableList<AccountBean>>() {
                override fun onSuccess(response: MutableList<AccountBean>?) {
                    var balance = "0"
                    response?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }

                    // Reads the fee just cached in the flatMap step, so the fallback applies only
                    // if that value was cleared in the meantime.
                    val activeFee = SystemCenter.getInstance().activeFee
                    val fee = if (activeFee.isNullOrEmpty()) "120" else activeFee
                    val isSufficient = BigDecimal(balance).compareTo(BigDecimal(fee)) > -1

                    showActivateRequiredDialog(isSufficient, activateToIntent)
                }
            })
    }

    /**
     * 显示激活会员弹窗
     * 余额足够则引导激活,不足则引导充值 USDT
     */
    private fun showActivateRequiredDialog(balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        // activateToIntent is passed on unchanged to ActivateActivity.start or
        // DepositActivity.start. Every caller in this class omits it, so here it is always null.
        if (balanceSufficient) {
            // 余额足够,引导激活
            NewAlertDialog(
                this@MobileAuthShowActivity,
                getString(R.string.action_required),
                getString(R.string.sufficient_balance_active),
                getString(R.string.later),
                getString(R.string.go_activate)
            ) {
                // The trailing lambda given to NewAlertDialog opens the activation screen for this
                // activity.
                ActivateActivity.start(this@MobileAuthShowActivity, activateToIntent)
            }.show()
        } else {
            // 余额不足,引导充值 USDT
            NewAlertDialog(
                this@MobileAuthShowActivity,
                getString(R.string.action_required),
                getString(R.string.insufficient_balance_deposit),
                getString(R.string.later),
                getString(R.string.go_deposit)
            ) { DepositActivity.start(this@MobileAuthShowActivity, "VERIFY_ACTIVATE", activateToIntent) }.show()
        }
    }
}

/*
 * Shows a list of service shortcuts and routes each tap to a screen, dialog or web page according
 * to the item's type string. The shortcut order comes from a per-user preference holding a JSON
 * list, with a default list when that preference is empty. The title bar's right button toggles
 * the adapter's edit mode, and leaving edit mode writes the adapter's used list back to that
 * preference. On start, the inviter's IM username is fetched when the cached user lacks it, so the
 * counselor chat can use it later. The activation helpers read the USDT balance and the activation
 * fee, then choose between activating, depositing or a prompt.
 */
package com.elmevex.royalq.home

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.LeaderboardActivity
import com.elmevex.royalq.circle.MineSyncActivity
import com.elmevex.royalq.circle.SyncProfitActivity
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.home.adapter.MoreServiceAdapter
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.member.AssetsActivity
import com.elmevex.royalq.member.InstructorActivity
import com.elmevex.royalq.member.PriceNoticeActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.transaction.BillActivity
import com.elmevex.royalq.transaction.TeamBillActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal

import net.gardavex.nim.session.SessionHelper

class MoreServicesActivity : BaseSwipeActivity() {

    /**
     * Read when the counselor dialog's chat button is clicked rather than when the dialog is
     * built, so a value filled in later by getInviter is still used.
     */
    private var invite_imusername: String? = null
    private var adapter: MoreServiceAdapter? = null

    override fun getLayoutId(): Int =
        R.layout.activity_more_service

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // If the user bean is missing this is null, which also triggers getInviter.
        invite_imusername = UserInfo.getInstance().getUserBean()?.invite_imusername
        if (invite_imusername.isNullOrEmpty()) {
            getInviter()
        }

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        adapter = MoreServiceAdapter(this)
        // Item types are matched as exact strings, and a type with no branch here does nothing.
        adapter!!.setOnItemClickListener(object : MoreServiceAdapter.OnItemClickListener {
            override fun onItemClick(type: String) {
                // Returns early on rapid repeat taps so that one tap does not open two screens.
                if (OtherUtils.isFastClick()) return
                when (type) {
                    "sync" -> {
                        AppUtil.startActivityWithLogin(this@MoreServicesActivity, MineSyncActivity::class.java)
                    }
                    "order_profit" -> {
                        AppUtil.startActivityWithLogin(this@MoreServicesActivity, BillActivity::class.java)
                    }
                    "team_income" -> {
                        AppUtil.startActivityWithLogin(this@MoreServicesActivity, TeamBillActivity::class.java)
                    }
                    "leaderboard" -> {
                        startActivity(Intent(this@MoreServicesActivity, LeaderboardActivity::class.java))
                    }
                    "sync_profit" -> {
                        AppUtil.startActivityWithLogin(this@MoreServicesActivity, SyncProfitActivity::class.java)
                    }
                    "counselor" -> {
                        // The message reads the inviter nickname and code from the shared user
                        // bean each time the dialog is shown, so a missing bean shows the text
                        // null for both.
                        AlertDialog.Builder(this@MoreServicesActivity)
                            .setTitle(getString(R.string.my_inviter))
                            .setMessage("${UserInfo.getInstance().getUserBean()?.invite_nickname} (${UserInfo.getInstance().getUserBean()?.invite_code})")
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.chat)) { dialog, _ ->
                                dialog.dismiss()
                                SessionHelper.startP2PSession(this@MoreServicesActivity, invite_imusername)
                            }
                            .show()
                    }
                    "instructor" -> {
                        startActivity(Intent(this@MoreServicesActivity, InstructorActivity::class.java))
                    }
                    "price_notice" -> {
                        startActivity(Intent(this@MoreServicesActivity, PriceNoticeActivity::class.java))
                    }
                    "api_bind" -> {
                        ApiBindActivity.start(this@MoreServicesActivity, false)
                    }
                    "assets" -> {
                        AppUtil.startActivityWithLogin(this@MoreServicesActivity, AssetsActivity::class.java)
                    }
                    "more" -> {
                        // Opens a new instance of this same screen on top of the current one.
                        startActivity(Intent(this@MoreServicesActivity, MoreServicesActivity::class.java))
                    }
                    "help" -> {
                        AnnounceListActivity.start(this@MoreServicesActivity, 360, getString(R.string.using_help), 2, false)
                    }
                    "course" -> {
                        WebActivity.start(this@MoreServicesActivity, "https://www.tradebot.example/video.html", null, null, false, null)
                    }
                    "vip" -> {
                        // The vip and invite entries check for a token here and send the user to
                        // login when it is empty, instead of going through
                        // AppUtil.startActivityWithLogin.
                        if (UserInfo.getInstance().isEmptyToken()) {
                            startActivity(Intent(this@MoreServicesActivity, LoginActivity::class.java))
                        } else {
                            WebActivity.start(this@MoreServicesActivity, "https://ssr.tradebot.example/personalcenterPage/vipCenter")
                        }
                    }
                    "invite" -> {
                        if (UserInfo.getInstance().isEmptyToken()) {
                            startActivity(Intent(this@MoreServicesActivity, LoginActivity::class.java))
                        } else {
                            WebActivity.start(this@MoreServicesActivity, "https://ssr.tradebot.example/personalcenterPage/invitecode")
                        }
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // With no user bean, the empty-string id still selects a preference store, so guests get
        // their own saved list.
        val userId = UserInfo.getInstance().getUserBean()?.id ?: ""
        val data = SPUtils.getInstance(userId).getString("sp_commonly_btn")
        // A stored "[]" is not empty as a string, so it parses to an empty list and the defaults
        // are not restored. The defaults are used only when the key is absent or empty.
        val list: List<String> = if (!data.isNullOrEmpty()) {
            Gson().fromJson(data, object : TypeToken<List<String>>() {}.type)
        } else {
            AppUtil.getDefaultServiceList()
        }
        adapter!!.setData(list)
        // The button text mirrors the mode: it shows finish while editing and edit otherwise.
        findViewById<TitleBar>(R.id.title_bar).setOnRightClickListener(object : TitleBar.OnRightTextClickListener {
            override fun onRightTextClick() {
                // A first tap, or any tap while the adapter is null, only enters edit mode. Saving
                // happens on the next tap.
                if (adapter == null || !adapter!!.edit) {
                    findViewById<TitleBar>(R.id.title_bar).setRightText(getString(R.string.finish))
                    adapter?.edit = true
                    return
                }
                findViewById<TitleBar>(R.id.title_bar).setRightText(getString(R.string.edit))
                adapter?.edit = false
                // Snapshot of the adapter's chosen items taken after edit mode is switched off.
                val usedList = adapter?.usedList
                val userId = UserInfo.getInstance().getUserBean()?.id ?: ""
                // Null and empty both persist as "[]", so the next launch shows an empty list
                // rather than the defaults.
                if (usedList.isNullOrEmpty()) {
                    SPUtils.getInstance(userId).put("sp_commonly_btn", "[]")
                } else {
                    SPUtils.getInstance(userId).put("sp_commonly_btn", Gson().toJson(usedList))
                }
            }
        })
    }

    /**
     * 检查可用余额
     */
    private fun checkBalanceForActivateWithFee(isActivate: Boolean, activeToIntent: Intent? = null) {
        // The loading dialog is closed in doFinally, which runs on success, error or disposal.
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService
            .sysConfig("activate_cost")
            .flatMap {
                val fee = it["data"].asString
                // A blank config value falls back to "120", and the result is stored globally in
                // SystemCenter for later reads.
                SystemCenter.getInstance().activeFee = if (fee.isNullOrEmpty()) "120" else fee
                apiService.account(UserInfo.getInstance().getUserBean()?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // Balance stays "0" when the list is null, empty or has no USDT entry. If
                    // several USDT entries exist, the last one wins.
                    var balance = "0"
                    if (!t.isNullOrEmpty()) {
                        for (item in t) {
                            if (item.asset == "USDT") {
                                balance = item.balance
                            }
                        }
                    }
                    val fee = SystemCenter.getInstance().activeFee
                    val activeFee = if (fee.isNullOrEmpty()) "120" else fee
                    // compareTo returns -1, 0 or 1, so > -1 means balance >= fee. For example,
                    // balance "100" and fee "120" gives -1 and is insufficient, while "120"
                    // against "120" gives 0 and is sufficient.
                    val sufficientBalance = BigDecimal(balance).compareTo(
                        BigDecimal(activeFee)
                    ) > -1
                    showActivateRequiredDialog(isActivate, sufficientBalance, activeToIntent)
                }
            })
    }

    /**
     * Same balance check without refreshing the fee first, so it relies on whatever SystemCenter
     * already holds, or "120" when that is blank.
     */
    private fun checkBalanceForActivate(isActivate: Boolean, activeToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.getApiService()
            .account(UserInfo.getInstance().getUserBean()?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance = "0"
                    if (!t.isNullOrEmpty()) {
                        for (item in t) {
                            if (item.asset == "USDT") {
                                balance = item.balance
                            }
                        }
                    }
                    // Repeats the "120" fallback, because SystemCenter may never have been set on
                    // this path.
                    val fee = SystemCenter.getInstance().activeFee
                    val activeFee = if (fee.isNullOrEmpty()) "120" else fee
                    val sufficientBalance = BigDecimal(balance).compareTo(
                        BigDecimal(
                            activeFee
                        )
                    ) > -1
                    showActivateRequiredDialog(isActivate, sufficientBalance, activeToIntent)
                }
            })

    }

    /**
     * isActivate picks between navigating immediately and asking first. sufficientBalance picks
     * between activation and deposit, which gives four outcomes.
     */
    private fun showActivateRequiredDialog(
        isActivate: Boolean,
        sufficientBalance: Boolean,
        activeToIntent: Intent? = null
    ) {
        // Direct path: no dialog is shown, and the target intent is passed on so the next screen
        // can continue to it.
        if (isActivate) {
            if (sufficientBalance) {
                ActivateActivity.start(this, activeToIntent)
            } else {
                DepositActivity.start(this, "VERIFY_ACTIVATE", activeToIntent)
            }
        } else {
            // Prompt path: the user can dismiss with the later button, and only the confirm action
            // navigates.
            if (sufficientBalance) {
                NewAlertDialog(
                    this,
                    getString(R.string.action_required),
                    getString(R.string.sufficient_balance_active),
                    getString(R.string.later),
                    getString(R.string.go_activate)
                ) {
                    ActivateActivity.start(this@MoreServicesActivity, activeToIntent)
                }.show()
            } else {
                NewAlertDialog(
                    this,
                    getString(R.string.action_required),
                    getString(R.string.insufficient_balance_deposit),
                    getString(R.string.later),
                    getString(R.string.go_deposit)
                ) {
                    // Uses the same "VERIFY_ACTIVATE" tag as the direct deposit branch, so both
                    // routes open deposit in the same mode.
                    DepositActivity.start(this@MoreServicesActivity, "VERIFY_ACTIVATE", activeToIntent)
                }.show()
            }
        }
    }

    /**
     * Looks up the inviter by the inviter field of the cached user bean. The request is bound to
     * this screen's lifecycle, so a late reply after the screen closes is dropped.
     */
    private fun getInviter() {
        MemberHttpManager.getApiService()
            .userInfo(UserInfo.getInstance().getUserBean()?.inviter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<UserBean?>() {
                override fun onSuccess(t: UserBean?) {
                    if (t != null) {
                        // The username is written into the shared user bean and then persisted, so
                        // later screens and launches skip this fetch. The local field is also
                        // updated for this screen's chat button.
                        UserInfo.getInstance().getUserBean()?.invite_imusername = t.im_username
                        UserInfo.getInstance().updateUserInfo()
                        invite_imusername = t.im_username
                    }
                }
            })
    }
}

/*
 * Drives the account screen: it shows the cached user's avatar, nickname, full or masked username,
 * membership level, expiry and auto-renew state, and routes taps to other screens, web pages and
 * settings requests. Network calls (getActivate, userInfo, infoSetting, professionSetting, renewal
 * and the balance checks) write their results into the shared UserInfo singleton's userBean, save
 * it with updateUserInfo, and then redraw through updateUiByStatus and the refresh methods. RxBus
 * events received through initObservable lead into the same refetch or redraw paths, and some of
 * those calls post events back onto the bus. Activation flows fetch the USDT balance, plus the
 * activation fee when SystemCenter has none cached, and then choose between the activation and
 * deposit screens.
 */
package com.elmevex.royalq.home

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.MineSyncActivity
import com.elmevex.royalq.circle.SyncProfitActivity
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.dialog.ProfessionDialog
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.member.AssetsActivity
import com.elmevex.royalq.member.PersonalActivity
import com.elmevex.royalq.member.SafetyActivity
import com.elmevex.royalq.member.SettingActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.transaction.ExaminationActivity
import com.elmevex.royalq.transaction.MineStrategySetActivity
import com.elmevex.royalq.transaction.TeamBillActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.HashMap

/**
 * One onClick method serves every view registered in init and dispatches on view id; only the
 * username toggle tv_id has its own listener.
 */
class MineFragment : BaseFragment(), View.OnClickListener {

    /**
     * Formats expireAt epoch milliseconds as year-month-day in the device's default time zone for
     * the next-billing line.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Kept so that onDestroy can hand this same stream back to RxBus.unregister.
     */
    private var observable: Observable<RxBusBean>? = null
    /**
     * Set on each activate or renew tap to whether the renew button was the one tapped.
     */
    private var renew = false
    private var userLevel: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * Maps four bus ids to actions: UPDATE_LEVEL refetches membership, REFRESH_USER refetches the
     * profile, REFRESH_LEVEL only redraws from the cached bean, and UPDATE_USER redraws the
     * avatar, name and pro switch. REFRESH_LEVEL starts no request, so the REFRESH_LEVEL posts
     * sent by getActivate and renewal end in a redraw rather than another fetch.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable?.subscribe(Consumer {
            when (it.id) {
                BusConstants.BUS_UPDATE_LEVEL -> {
                    getActivate()
                }

                BusConstants.BUS_REFRESH_USER -> {
                    userInfo()
                }

                BusConstants.BUS_REFRESH_LEVEL -> {
                    updateUiByStatus(UserInfo.getInstance().userBean)
                }

                BusConstants.BUS_UPDATE_USER -> {
                    refreshUser()
                }
            }
        })
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initObservable()
        // This must run before refreshUser, because refreshUserName reads isSelected to choose
        // between the full and the masked username. Selected means full; any accountEyes value
        // other than "close", including a missing info map, counts as open.
        requireView().findViewById<AppCompatTextView>(R.id.tv_id).isSelected =
            UserInfo.getInstance().userBean?.props?.info?.get("accountEyes") != "close"
        // The view and its text change at once, while the cached accountEyes value is updated only
        // after infoSetting succeeds.
        requireView().findViewById<AppCompatTextView>(R.id.tv_id).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The new value is the opposite of the cached one, and an absent value counts as open,
            // so a first tap sends "close".
            val eyes =
                if (UserInfo.getInstance().userBean?.props?.info?.get("accountEyes") == "close") "open" else "close"
            requireView().findViewById<AppCompatTextView>(R.id.tv_id).isSelected = eyes == "open"
            refreshUserName()
            infoSetting(eyes)
        }
        // Draws the header from the cached bean straight away, while getActivate and userInfo
        // fetch fresh data in the background.
        refreshUser()
        userLevel = UserInfo.getInstance().userBean?.userLevel ?: 0

        getActivate()
        userInfo()
        // The location list is fetched when the cache is empty, or when the user has a non-zero
        // country id that no cached entry carries. For example, country 7 with cached ids 1 and 2
        // triggers a fetch, while country 0 never does.
        val locationList = SystemCenter.getInstance().locationList
        if (locationList.isNullOrEmpty()) {
            locationList()
        } else {
            val country = UserInfo.getInstance().userBean?.props?.country ?: 0
            if (country != 0 && locationList.none { it.id == country }) {
                locationList()
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_theme).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_personal).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_open_pro).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_vip).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_activate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_renew).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_discontinue).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_assets).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_bind_api).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_community).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_team_reward).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_sync_profit).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_mine_sync).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_mine_strategy).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_share).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_member).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_service).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_security_center).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_setting).setOnClickListener(this)
    }

    /**
     * Show and hide fragment transactions don't call onResume, so this redraws the membership
     * state whenever the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateUiByStatus(UserInfo.getInstance().userBean)
        }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing while the fragment is hidden; onHiddenChanged covers the moment it is
        // shown.
        if (!isHidden) {
            updateUiByStatus(UserInfo.getInstance().userBean)
            refreshPro()
        }
    }

    /**
     * Hands the bus stream back to RxBus before the base class teardown runs.
     */
    override fun onDestroy() {
        observable?.let {
            RxBus.getInstance().unregister(RxBusBean::class.java, it)
        }
        super.onDestroy()
    }

    /**
     * Redraws the avatar, nickname, username line and pro switch from the cached bean only; no
     * request is made.
     */
    private fun refreshUser() {

        val user = UserInfo.getInstance().userBean
        AppUtil.loadHeadImage(requireActivity(), user?.id, requireView().findViewById(R.id.civ_head), null, null, true)
        requireView().findViewById<TextView>(R.id.tv_username).text = user?.nickname

        refreshUserName()
        refreshPro()
    }

    /**
     * In masked mode the username keeps its first two characters and everything from its last dot
     * onward. For example, "abcdef.xyz" becomes "ab***@***.xyz", and "ab.c" becomes "***@***.c"
     * because only names longer than two characters keep a prefix.
     */
    private fun refreshUserName() {
        val user = UserInfo.getInstance().userBean
        val username = user?.username
        val name = if (requireView().findViewById<AppCompatTextView>(R.id.tv_id).isSelected) {
            UserInfo.getInstance().userBean?.username
        } else {
            val first = if (!username.isNullOrEmpty() && username.length > 2) username.substring(0, 2) else ""
            val last =
                if (!username.isNullOrEmpty() && username.lastIndexOf(".") != -1) username.subSequence(username.lastIndexOf("."), username.length) else ""
            "$first${"***@***"}$last"
        }
        // The same prefix is added in both modes.
        requireView().findViewById<AppCompatTextView>(R.id.tv_id).text = "${"ID："}$name"
    }

    /**
     * The selected state of the pro icon mirrors UserInfo.isProOpen.
     */
    private fun refreshPro() {
        requireView().findViewById<ImageView>(R.id.iv_open_pro).isSelected = UserInfo.getInstance().isProOpen
    }

    /**
     * Stores 1 for dark and 2 for day in the current user's preferences, so any non-zero value
     * marks an explicit choice; the icon is switched to match.
     */
    private fun setThemeMode(darkMode: Boolean) {
        if (darkMode) {
            DarkModeUtils.applyNightMode(requireContext())
            SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .put("sp_theme_mode", 1)
            requireView().findViewById<ImageView>(R.id.iv_theme)
                .setImageResource(R.drawable.ic_theme_night)
        } else {
            DarkModeUtils.applyDayMode(requireContext())
            SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .put("sp_theme_mode", 2)
            requireView().findViewById<ImageView>(R.id.iv_theme)
                .setImageResource(R.drawable.ic_theme_day)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            // Mode 0 means no explicit choice is stored for this user yet, so a confirmation
            // dialog asks first; after that, taps switch at once. The target is the opposite of
            // what the device is rendering now, not of the stored value.
            R.id.iv_theme -> {
                val mode = SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                    .getInt("sp_theme_mode", 0)
                val currentNight = DarkModeUtils.isDarkMode(requireContext())
                if (mode == 0) {
                    showAlertDialog(getString(R.string.theme_cancel_system_tips)) { dialog, _ ->
                        dialog.dismiss()
                        setThemeMode(!currentNight)
                    }
                } else {
                    setThemeMode(!currentNight)
                }
            }

            R.id.ll_personal -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AppUtil.startActivityWithLogin(requireContext(), PersonalActivity::class.java)
            }

            // Users whose info lacks "hasEvaluation" = "1" go through ProfessionDialog to
            // ExaminationActivity. Others toggle usePro, and a missing usePro counts as off, so
            // the first tap sends "1".
            R.id.iv_open_pro -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                val info = UserInfo.getInstance().userBean?.props?.info
                if (info?.get("hasEvaluation") != "1") {
                    ProfessionDialog(requireContext(), object : ProfessionDialog.Callback {
                        override fun callback() {
                            startActivity(Intent(requireContext(), ExaminationActivity::class.java))
                        }
                    }).show()
                } else {
                    professionSetting(if (info?.get("usePro") == "1") "0" else "1")
                }
            }

            // An empty token sends the user to LoginActivity; otherwise the VIP web page opens.
            R.id.ll_vip, R.id.rl_member -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                if (UserInfo.getInstance().isEmptyToken) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    return
                }
                WebActivity.start(requireContext(), "https://ssr.app.example/personalcenterPage/vipCenter")
            }

            // Renew asks for confirmation before turning auto-renew on. Activate checks the
            // balance first and uses the variant that also fetches the fee when none is cached.
            R.id.tv_activate, R.id.tv_renew -> {
                if (OtherUtils.isFastClick()) return
                renew = v?.id == R.id.tv_renew
                if (renew) {
                    showRenewDialog(true)
                } else {
                    val activeFee = SystemCenter.getInstance().activeFee
                    if (activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee(true)
                    } else {
                        checkBalanceForActivate(true)
                    }
                }
            }

            R.id.tv_discontinue -> {
                if (OtherUtils.isFastClick()) return
                // Asks for confirmation before turning auto-renew off.
                showRenewDialog(false)
            }

            R.id.rl_assets -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AppUtil.startActivityWithLogin(requireContext(), AssetsActivity::class.java)
            }

            R.id.rl_bind_api -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                ApiBindActivity.start(requireContext(), false)
            }

            // Community access has three tiers. Logged-out users go to login, expired or
            // not-yet-valid members are routed through activation with the invite page as the
            // follow-up intent, and valid members open the invite page directly.
            R.id.rl_community -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                if (UserInfo.getInstance().isEmptyToken) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    return
                }
                UserInfo.getInstance().userBean?.let {
                    // For an expired membership the dialog's action runs the balance check with
                    // isActivate true, which opens ActivateActivity or DepositActivity directly
                    // and forwards the invite intent.
                    if (it.isMembershipExpired()) {
                        ExpiredDialog(requireContext()) {
                            val intent = Intent(context, WebActivity::class.java)
                            intent.putExtra("extra_url", "https://ssr.app.example/personalcenterPage/invite")
                            intent.putExtra("extra_token", true)
                            val activeFee = SystemCenter.getInstance().activeFee
                            if (activeFee.isNullOrEmpty()) {
                                checkBalanceForActivateWithFee(true, intent)
                            } else {
                                checkBalanceForActivate(true, intent)
                            }
                        }.show()
                        return
                    }
                }

                UserInfo.getInstance().userBean?.let {
                    // For a membership that is not valid but not expired, isActivate is false, so
                    // NewAlertDialog asks before leaving the screen.
                    if (!it.isMembershipValid()) {
                        val intent = Intent(context, WebActivity::class.java)
                        intent.putExtra("extra_url", "https://ssr.app.example/personalcenterPage/invite")
                        intent.putExtra("extra_token", true)
                        val activeFee = SystemCenter.getInstance().activeFee
                        if (activeFee.isNullOrEmpty()) {
                            checkBalanceForActivateWithFee(false, intent)
                        } else {
                            checkBalanceForActivate(false, intent)
                        }
                        return
                    }
                }
                // Reached only when there is no cached bean or the membership is valid.
                WebActivity.start(requireContext(), "https://ssr.app.example/personalcenterPage/invite")
            }

            R.id.rl_team_reward -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AppUtil.startActivityWithLogin(requireContext(), TeamBillActivity::class.java)
            }

            R.id.rl_sync_profit -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AppUtil.startActivityWithLogin(requireContext(), SyncProfitActivity::class.java)
            }

            R.id.rl_mine_sync -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AppUtil.startActivityWithLogin(requireContext(), MineSyncActivity::class.java)
            }

            R.id.rl_mine_strategy -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AppUtil.startActivityWithLogin(requireContext(), MineStrategySetActivity::class.java)
            }

            R.id.rl_share -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                if (UserInfo.getInstance().isEmptyToken) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    return
                }
                WebActivity.start(requireContext(), "https://ssr.app.example/personalcenterPage/invitecode")
            }

            R.id.rl_service -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                if (UserInfo.getInstance().isEmptyToken) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    return
                }
                WebActivity.start(requireContext(), "https://ssr.app.example/feedback")
            }

            R.id.rl_security_center -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AppUtil.startActivityWithLogin(requireContext(), SafetyActivity::class.java)
            }

            R.id.rl_setting -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                // Opened without a login check, as is the API binding screen.
                startActivity(Intent(requireContext(), SettingActivity::class.java))
            }
        }
    }

    /**
     * The on flag picks the title and message. Confirm dismisses the dialog and calls renewal(on);
     * cancel only closes it.
     */
    private fun showRenewDialog(on: Boolean) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(if (on) R.string.turn_on_autorenew else R.string.turn_off_autorenew))
            .setMessage(getString(if (on) R.string.opt_in_message else R.string.opt_out_message))
            .setNegativeButton(requireContext().getString(R.string.cancel), null)
            .setPositiveButton(requireContext().getString(R.string.sure)) { dialog, _ ->
                dialog.dismiss()
                renewal(on)
            }
            .show()
    }

    /**
     * A generic cancel and confirm dialog; click runs only on confirm.
     */
    private fun showAlertDialog(s: String, click: DialogInterface.OnClickListener) {
        AlertDialog.Builder(requireContext()).setMessage(s)
            .setNegativeButton(requireContext().getString(R.string.cancel), null)
            .setPositiveButton(requireContext().getString(R.string.confirm), click)
            .show()
    }

    /**
     * Turns auto renewal on or off
     */
    private fun renewal(on: Boolean) {
        val disableAutoRenewalRequest = JsonObject()
        // Sends {"autoRenew": true} or {"autoRenew": false}, depending on on.
        disableAutoRenewalRequest.addProperty("autoRenew", on)
        HttpManager.getApiService().autoRenew(disableAutoRenewalRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : DefaultObserver<JsonObject>() {
                // On success the cached flag is set and saved, REFRESH_LEVEL is posted for other
                // listeners, and this header is redrawn directly. A failed request leaves the
                // cache and the view as they were.
                override fun onSuccess(t: JsonObject) {
                    UserInfo.getInstance().userBean?.let {
                        it.autoRenew = on
                    }
                    UserInfo.getInstance().updateUserInfo()
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
                    updateUiByStatus(UserInfo.getInstance().userBean)
                }
            })
    }

    private fun getActivate() {
        // The loading dialog shown here is closed in doFinally, which runs on success, on error
        // and on disposal alike.
        showLoadingDialog()
        HttpManager.getApiService().getActivate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<ActivateBean>() {
                override fun onSuccess(t: ActivateBean?) {
                    // Levels 1 to 6 pick the matching badge, and 0 or anything above 6 falls to
                    // ic_v6. For example, level 3 gives ic_v3 and a null response gives ic_v6.
                    // updateUiByStatus hides this badge when the membership isn't valid.
                    val level = t?.level ?: 0
                    requireView().findViewById<ImageView>(R.id.iv_level).setImageResource(
                        when (level) {
                            1 -> R.drawable.ic_v1
                            2 -> R.drawable.ic_v2
                            3 -> R.drawable.ic_v3
                            4 -> R.drawable.ic_v4
                            5 -> R.drawable.ic_v5
                            6 -> R.drawable.ic_v6
                            else -> R.drawable.ic_v6
                        }
                    )
                    // Missing fields become 0, false, 0.00 or "". These are the fields that
                    // userInfo later carries over from the cache, so a profile refresh doesn't
                    // overwrite them.
                    UserInfo.getInstance().userBean?.let {
                        it.userLevel = t?.level ?: 0
                        it.expireAt = t?.expireAt ?: 0L
                        it.autoRenew = t?.autoRenew ?: false
                        it.missReward = t?.missReward ?: 0.00
                        it.instructor = t?.instructor ?: ""
                        it.studentTime = t?.studentTime
                        it.canJoinCount = t?.canJoinCount
                        UserInfo.getInstance().updateUserInfo()
                        updateUiByStatus(it)
                    }
                    // Posted even when no user is cached; the bus handler only redraws.
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))

                }
            })
    }

    /**
     * 控制续费相关的标题
     *
     */
    private fun updateUiByStatus(user: UserBean?) {
        // With no cached user the views keep whatever state they had.
        if (user == null) {
            return
        }
        if (user.isMembershipValid()) {
            requireView().findViewById<ImageView>(R.id.iv_level).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_activate).visibility = View.GONE
            // An expireAt of 0 or null skips this block, leaving tv_expire_date in its previous
            // visibility.
            if ((user.expireAt ?: 0L) != 0L) {
                requireView().findViewById<AppCompatTextView>(R.id.tv_expire_date).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tv_expire_date).text =
                    requireContext().getString(R.string.next_billing_date) + ": " + sdf.format(user.expireAt)
            }
            // Exactly one of discontinue and renew is visible: discontinue when auto-renew is on,
            // renew when it is off.
            requireView().findViewById<TextView>(R.id.tv_discontinue).visibility =
                if (user.autoRenew) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.tv_renew).visibility =
                if (user.autoRenew) View.GONE else View.VISIBLE
        } else {

            // A non-valid membership shows only the activate button and hides the badge, both
            // renew controls and the expiry line.
            requireView().findViewById<TextView>(R.id.tv_activate).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_renew).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_discontinue).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_level).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tv_expire_date).visibility =
                View.GONE
        }
    }

    /**
     * Always sends hasEvaluation "1" together with the chosen usePro. The icon stays disabled
     * until doFinally, so a second tap cannot start an overlapping request.
     */
    private fun professionSetting(usePro: String) {
        showLoadingDialog()
        val map = HashMap<String, Any>()
        map["hasEvaluation"] = "1"
        map["usePro"] = usePro
        requireView().findViewById<ImageView>(R.id.iv_open_pro).isEnabled = false
        MemberHttpManager.getApiService().infoSetting(
            InfoRequest(map)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                requireView().findViewById<ImageView>(R.id.iv_open_pro).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // On success the info map is created if it is missing, both keys are cached
                    // and saved, and BUS_REFRESH_PRO is posted.
                    requireView().findViewById<ImageView>(R.id.iv_open_pro).isSelected = usePro == "1"
                    if (UserInfo.getInstance().userBean?.props?.info == null) {
                        UserInfo.getInstance().userBean?.props?.info = HashMap()
                    }
                    UserInfo.getInstance().userBean?.props?.info?.put("hasEvaluation", "1")
                    UserInfo.getInstance().userBean?.props?.info?.put("usePro", usePro)
                    UserInfo.getInstance().updateUserInfo()
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_PRO))
                }
            })
    }

    /**
     * Replaces the cached bean with the server copy, but keeps the token and the membership fields
     * filled by getActivate, plus invite_imusername, from the current cache. The response's own
     * values for those fields are discarded.
     */
    private fun userInfo() {
        MemberHttpManager.getApiService().userInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<UserBean>() {
                override fun onSuccess(t: UserBean?) {
                    // A null body leaves the cache untouched; nothing is redrawn here, since views
                    // read the cache on their next refresh.
                    if (t == null) return
                    UserInfo.getInstance().userBean = t.copy(
                        token = UserInfo.getInstance().token,
                        userLevel = UserInfo.getInstance().userBean?.userLevel,
                        expireAt = UserInfo.getInstance().userBean?.expireAt,
                        autoRenew = UserInfo.getInstance().userBean?.autoRenew ?: false,
                        missReward = UserInfo.getInstance().userBean?.missReward ?: 0.00,
                        invite_imusername = UserInfo.getInstance().userBean?.invite_imusername,
                        instructor = UserInfo.getInstance().userBean?.instructor,
                        studentTime = UserInfo.getInstance().userBean?.studentTime,
                        canJoinCount = UserInfo.getInstance().userBean?.canJoinCount
                    )
                    UserInfo.getInstance().updateUserInfo()
                }
            })
    }

    /**
     * Update user info 用户自己的信息
     */
    private fun infoSetting(eye: String) {
        // Sends only the accountEyes key; tv_id stays disabled until the request ends.
        val map = HashMap<String, Any>()
        map["accountEyes"] = eye
        requireView().findViewById<AppCompatTextView>(R.id.tv_id).isEnabled = false
        MemberHttpManager.getApiService().infoSetting(
            InfoRequest(map)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                requireView().findViewById<AppCompatTextView>(R.id.tv_id).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The info map may be absent on a fresh bean, so it is created before the
                    // value is stored.
                    if (UserInfo.getInstance().userBean?.props?.info == null) {
                        UserInfo.getInstance().userBean?.props?.info = HashMap()
                    }
                    UserInfo.getInstance().userBean?.props?.info?.put("accountEyes", eye)
                    UserInfo.getInstance().updateUserInfo()
                }
            })
    }

    /**
     * Fetches the activation fee and then the accounts. activeFee is cached before the account
     * request starts, so onSuccess reads the fresh value.
     */
    private fun checkBalanceForActivateWithFee(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService.sysConfig("activate_cost")
            .flatMap {
                val s = it["data"].asString
                // An empty config value falls back to "120".
                SystemCenter.getInstance().activeFee = if (s.isNullOrEmpty()) "120" else s
                apiService.account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // With no USDT entry the balance stays "0"; if several entries match, the last
                    // one wins.
                    var usdtBalance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            usdtBalance = it.balance
                        }
                    }
                    val fee = SystemCenter.getInstance().activeFee
                    val activeFee = if (fee.isNullOrEmpty()) "120" else fee
                    // compareTo > -1 means balance >= fee. For example, balance "150" against fee
                    // "120" gives 1 and counts as sufficient, "120" gives 0 and is also
                    // sufficient, and "99.5" gives -1 and leads to deposit. Both strings must be
                    // numeric, since BigDecimal(String) throws NumberFormatException otherwise.
                    showActivateRequiredDialog(
                        isActivate,
                        BigDecimal(usdtBalance).compareTo(BigDecimal(activeFee)) > -1,
                        activateToIntent
                    )
                }
            })
    }

    /**
     * Same balance check without the fee request, used when SystemCenter already holds a fee; the
     * "120" fallback still applies if the cache is emptied meanwhile.
     */
    private fun checkBalanceForActivate(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var usdtBalance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            usdtBalance = it.balance
                        }
                    }
                    val fee = SystemCenter.getInstance().activeFee
                    val activeFee = if (fee.isNullOrEmpty()) "120" else fee
                    showActivateRequiredDialog(
                        isActivate,
                        BigDecimal(usdtBalance).compareTo(BigDecimal(activeFee)) > -1,
                        activateToIntent
                    )
                }
            })
    }

    /**
     * Four outcomes. With isActivate true, a sufficient balance opens ActivateActivity at once and
     * an insufficient one opens DepositActivity at once. With isActivate false, the same two
     * targets are offered through a NewAlertDialog with a later button. activateToIntent is
     * forwarded in every case and may be null.
     */
    private fun showActivateRequiredDialog(
        isActivate: Boolean,
        balanceSufficient: Boolean,
        activateToIntent: Intent?
    ) {
        if (isActivate) {
            if (balanceSufficient) {
                ActivateActivity.start(requireContext(), activateToIntent)
            } else {
                // The "VERIFY_ACTIVATE" tag is passed to DepositActivity along with the follow-up
                // intent.
                DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
            }
        } else {
            if (balanceSufficient) {
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    getString(R.string.sufficient_balance_active),
                    getString(R.string.later),
                    getString(R.string.go_activate),
                    {
                        ActivateActivity.start(requireContext(), activateToIntent)
                    }).show()
            } else {
                // The "later" button only closes the dialog; the deposit screen opens only from
                // the second button.
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    getString(R.string.insufficient_balance_deposit),
                    getString(R.string.later),
                    getString(R.string.go_deposit),
                    {
                        DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
                    }).show()
            }
        }
    }

    /**
     * Fetches the location list and caches it
     */
    private fun locationList() {
        // The result is stored in SystemCenter even when it is null or empty. It is written to
        // preferences as JSON only when non-empty, so the stored copy keeps the last non-empty
        // list.
        MemberHttpManager.getApiService().locationList(500)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<LocationBean>() {
                override fun onSuccess(t: List<LocationBean>?, total: Int) {
                    SystemCenter.getInstance().locationList = t
                    if (!t.isNullOrEmpty()) {
                        SPUtils.getInstance().put("sp_location_list", Gson().toJson(t))
                    }
                }
            })
    }

}

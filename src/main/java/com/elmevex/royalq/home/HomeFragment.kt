/*
 * Builds the home screen: membership-expiry or missed-reward banners, a rotating announcement
 * headline with a pop-up announcement panel, an ad carousel, a grid of service shortcuts, and a
 * three-page pager of child lists filtered by the selected exchange. Each network call runs on the
 * io scheduler, is observed on the main thread and is bound to the fragment lifecycle. Results
 * land in fields such as announceList, announceTitleBean and announceDetailBean, and timers, touch
 * handlers and clicks read those fields later. Per-user preferences keyed by user id remember when
 * banners were dismissed, and the exchange key chosen in the popup is pushed to all three child
 * fragments. init registers the RxBus subscription and starts the loads, onViewCreated builds the
 * pager, and onDestroy unregisters the subscription and cancels the timers.
 */
package com.elmevex.royalq.home

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.CircleRankActivity
import com.elmevex.royalq.circle.LeaderboardActivity
import com.elmevex.royalq.circle.MineSyncActivity
import com.elmevex.royalq.circle.SyncProfitActivity
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.ExpiringDialog
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.home.adapter.HomeBtnAdapter
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.activity.ScanLoginActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.BannerBean
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.member.AssetsActivity
import com.elmevex.royalq.member.InstructorActivity
import com.elmevex.royalq.member.PriceNoticeActivity
import com.elmevex.royalq.member.SecurityLogActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ExchangeBean
import com.elmevex.royalq.module.SecurityLogBean
import com.elmevex.royalq.scan.QrScanActivity
import com.elmevex.royalq.scan.ScanResultActivity
import com.elmevex.royalq.transaction.BillActivity
import com.elmevex.royalq.transaction.TeamBillActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TimeUtil
import com.elmevex.royalq.widget.AnnounceSwitcher
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxTimer
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.ONE_DAY_IN_MILLIS
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.mvp.module.AnnounceDetailBean
import io.dcloud.mvp.module.AnnounceTitleBean
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlinx.android.synthetic.main.fragment_home.*
import net.gardavex.nim.session.SessionHelper

/**
 * Also serves as the click listener for every header view registered in init, and routes each
 * click by view id in onClick.
 */
class HomeFragment : BaseFragment(), View.OnClickListener {

    /**
     * Created only the first time refreshExpireStatus finds three or fewer days left, and never
     * reset to null here, so the renew dialog appears at most once per fragment instance.
     */
    private var renewAlertDialog: NewAlertDialog? = null

    /**
     * Holds up to five announcements whose content is non-empty, filled by getdocsmenu.
     * startAnnounceTimer cycles through it using announceIndex, and a click on the headline opens
     * the entry at that index.
     */
    private val announceList = ArrayList<AnnounceTitleBean.Data>()
    /**
     * The first collected announcement with popup == 1. It is cleared to null when the swipe
     * gesture opens its detail or when the close button is pressed.
     */
    private var announceTitleBean: AnnounceTitleBean.Data? = null
    /**
     * Down-event coordinates of the current swipe on the announcement panel. While they are null,
     * ACTION_MOVE events are ignored until the next ACTION_DOWN.
     */
    private var announceEventX: Float? = null
    private var announceEventY: Float? = null

    /**
     * The child pages are kept as fields so the pager adapter always returns these same instances,
     * and so visibility, resume and exchange changes reach the pages that are actually on screen.
     */
    private var mStrategyFragment: StrategyFragment? = null
    private var mHotFragment: RankHotFragment? = null
    /**
     * Main-looper handler used to bring Timer callbacks onto the UI thread and to run delayed
     * panel actions.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Bottom edge (top + height) of the announcement panel, measured on the first ACTION_DOWN.
     * Zero means it has not been measured yet. It sets the swipe threshold and the fade ratio in
     * finishLoading.
     */
    private var originTop = 0
    /**
     * True while finishLoading's timer is collapsing the panel, which blocks further drag handling
     * until the collapse ends.
     */
    private var isFinishLoading = false
    /**
     * The collapse animation timer is re-created on each finishLoading call, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private var mLoadingTimer: Timer? = null
    private var noticeTimer: Timer? = null
    /**
     * Schedules the hourly reload action for the announcement menu. It is replaced on each success
     * or error in getdocsmenu.
     */
    private var updateAnnounceTimer: RxTimer? = null
    /**
     * The RxBus stream is kept so that onDestroy can unregister this exact instance.
     */
    private var observable: Observable<RxBusBean>? = null
    /**
     * Exchange key currently selected in the filter popup. It is passed to the child fragments
     * when they are created and again through refreshExchange, and refreshSymbols compares against
     * it.
     */
    private var exchange = "binance"
    /**
     * Exchange keys whose positions match the labels handed to the filter popup, so a selected
     * position indexes both lists.
     */
    private val exchangeList = ArrayList<String>()
    private var filterPopupWindow: ListPopupWindow? = null
    private var homeBtnAdapter: HomeBtnAdapter? = null
    /**
     * Chat user name of the inviter. It is read from the cached user bean, or filled by getInviter
     * when that field is empty, and the "counselor" shortcut opens a chat with it.
     */
    private var invite_imusername: String? = null
    private var mVolFragment: RankVolFragment? = null

    /**
     * Subscribes to RxBus events of type RxBusBean and re-runs refreshExpireStatus on
     * BUS_REFRESH_LEVEL. This fragment posts that event itself after dismissing a banner or
     * enabling auto-renew, so its own handler fires as well.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java).apply {
            this.subscribe {
                if (it.id == BusConstants.BUS_REFRESH_LEVEL) {
                    refreshExpireStatus()
                }
            }
        }
    }

    /**
     * Wires the home screen once: registers the bus subscription, picks the static banner artwork,
     * builds the shortcut grid and filter popup, starts the network loads, and attaches the click
     * listeners.
     */
    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initObservable()
        // The language code is lowercased, so "zh-CN" gets the first artwork, any other "zh-" code
        // such as "zh-TW" gets the second, and every other language gets the English artwork. This
        // image shows until getBannerAd returns a non-empty list.
        val language = UserInfo.instance.getUserLanguage().lowercase()
        if (language == "zh-cn") {
            iv_banner.setImageResource(R.drawable.bg_circle_banner_cn)
        } else if (language.lowercase().startsWith("zh-")) {
            iv_banner.setImageResource(R.drawable.bg_circle_banner_tw)
        } else {
            iv_banner.setImageResource(R.drawable.bg_circle_banner_en)
        }
        // homeBtnAdapter must exist before refreshCommonlyService runs in onResume, because that
        // method dereferences it with !!.
        initCommonlyService()
        // Built first from whatever exchange list SystemCenter already holds; getExchangeList
        // rebuilds it once the server list arrives.
        initFilterPop()
        getExchangeList()
        getBannerAd()
        // Loads the announcement menu with these fixed menu and level arguments. The same method
        // also chooses the pop-up announcement and arms the hourly reload.
        getdocsmenu(391, 2)
        refreshExpireStatus()
        invite_imusername = UserInfo.instance.userBean?.invite_imusername
        // The inviter's chat name is fetched only when the cached user bean does not already have
        // it.
        if (invite_imusername.isNullOrEmpty()) {
            getInviter()
        }

        iv_security_log.setOnClickListener(this)
        iv_scan.setOnClickListener(this)
        iv_menu.setOnClickListener(this)
        switcher_announce.setOnClickListener(this)
        tv_type_filter.setOnClickListener(this)
        ll_course.setOnClickListener(this)
        tv_help_more.setOnClickListener(this)
        tv_help_1.setOnClickListener(this)
        tv_help_2.setOnClickListener(this)
        iv_close.setOnClickListener(this)
        iv_expire_close.setOnClickListener(this)
        tv_more.setOnClickListener(this)
        tv_notify_renew.setOnClickListener(this)
        iv_reward_missed.setOnClickListener(this)

        setAnnouncementTouchListener()
    }

    /**
     * Creates the three child lists with the exchange key current at this moment. The titles list
     * fixes the page count at three, and the tab labels come from the same list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titles = ArrayList(
            listOf(
                getString(R.string.running_strategy),
                getString(R.string.rank_hot),
                getString(R.string.vol_24)
            )
        )
        mStrategyFragment = StrategyFragment.newInstance(exchange)
        mHotFragment = RankHotFragment.newInstance(exchange)
        mVolFragment = RankVolFragment.newInstance(exchange)

        // createFragment returns the stored instances: 0 is the strategy list, 1 is the hot
        // ranking, and every other position (2) is the volume ranking.
        vp_home.adapter = object : FragmentStateAdapter(childFragmentManager, lifecycle) {
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> mStrategyFragment!!
                    1 -> mHotFragment!!
                    else -> mVolFragment!!
                }
            }

            override fun getItemCount(): Int {
                return titles.size
            }
        }
        // With three pages and a limit of 2, every page stays within range of the current one, so
        // all three fragments remain created while the pager is alive.
        vp_home.offscreenPageLimit = 2

        TabLayoutMediator(tab_layout, vp_home) { tab, position ->
            tab.text = titles[position]
        }.attach()
        // On every page change, all three children are first marked not visible, then only the
        // selected one is marked visible, so at most one child reports itself visible at a time.
        vp_home.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                mStrategyFragment?.setVisible(false)
                mHotFragment?.setVisible(false)
                mVolFragment?.setVisible(false)
                when (position) {
                    0 -> {
                        mStrategyFragment?.setVisible(true)
                    }

                    1 -> {
                        mHotFragment?.setVisible(true)
                    }

                    2 -> {
                        mVolFragment?.setVisible(true)
                    }
                }
            }
        })
        reduceDragSensitivity(vp_home)

    }

    /**
     * Uses reflection to reach ViewPager2's private mRecyclerView and that RecyclerView's private
     * mTouchSlop, then multiplies the slop by four. The slop is the finger distance required
     * before a drag is treated as a scroll; for example, a slop of 8 px becomes 32 px.
     */
    private fun reduceDragSensitivity(viewPager: ViewPager2) {
        val recyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        recyclerViewField.isAccessible = true
        val recyclerView = recyclerViewField.get(viewPager) as RecyclerView

        val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
        touchSlopField.isAccessible = true
        val touchSlop = touchSlopField.get(recyclerView) as Int
        touchSlopField.set(recyclerView, touchSlop * 4) // 值越大越难以触发滑动
    }

    override fun onDestroy() {
        // Unregisters the RxBus subscription and stops all three timers. Without this, callbacks
        // would keep firing on a destroyed fragment.
        observable?.apply {
            RxBus.getInstance().unregister(RxBusBean::class.java, this)
        }
        updateAnnounceTimer?.cancel()
        noticeTimer?.cancel()
        mLoadingTimer?.cancel()
        mLoadingTimer = null
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    /**
     * Runs when the fragment is hidden or shown through a fragment transaction. Every child is
     * first marked not visible. Hiding only stops the headline rotation. Showing restarts the
     * rotation, re-marks the selected tab's child as visible, and refreshes the unread dot.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        mStrategyFragment?.setVisible(false)
        mHotFragment?.setVisible(false)
        mVolFragment?.setVisible(false)
        if (hidden) {
            noticeTimer?.cancel()
        } else {
            startAnnounceTimer()
            // A detail that arrived while the fragment was hidden is still pending here. It is
            // shown 500 ms after the fragment reappears, unless the panel is already visible.
            if (announceDetailBean != null && rl_import_announcement.visibility != View.VISIBLE) {
                mHandler.postDelayed({
                    showAlertAnnouncement()
                }, 500)
            }
            when(tab_layout?.selectedTabPosition){
                0 -> mStrategyFragment?.setVisible(true)
                1 -> mHotFragment?.setVisible(true)
                2 -> mVolFragment?.setVisible(true)
            }
            getSecurityReadStatus()
        }
    }

    /**
     * FragmentStateAdapter tags its fragments "f" followed by the item id, and the default item id
     * is the position, so "f0" is the first page. The result is null if that page has not been
     * added yet.
     */
    fun ViewPager2.findCurrentFragment(fragmentManager: FragmentManager): Fragment? {
        return fragmentManager.findFragmentByTag("f" + currentItem)
    }

    /**
     * Requests the security log with these fixed arguments and looks only at the first entry. The
     * red dot is shown when that entry is unread; a null or empty list counts as read. Errors
     * leave the dot unchanged.
     */
    private fun getSecurityReadStatus() {
        MemberHttpManager.getApiService().getUserActions(1, 0)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally {
                dismissLoadingDialog();
            }.subscribe(object : ResponseListObserver<SecurityLogBean>() {
                override fun onSuccess(t: List<SecurityLogBean>?, totalPage: Int) {
                    val read = if (!t.isNullOrEmpty()) {
                        t[0].is_read
                    } else {
                        true
                    }
                    if(read){
                        iv_unread.visibility = View.GONE
                    }else{
                        iv_unread.visibility = View.VISIBLE
                    }
                }

                override fun onError(e: Throwable) {
                }

            })
    }

    /**
     * Rotation, child resume and the unread check run only while the fragment is not hidden. The
     * shortcut grid is rebuilt from stored preferences on every resume, hidden or not.
     */
    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            startAnnounceTimer()
            when(tab_layout?.selectedTabPosition){
                0 -> mStrategyFragment?.resume()
                1 -> mHotFragment?.resume()
                2 -> mVolFragment?.resume()
            }
            getSecurityReadStatus()
        }
        refreshCommonlyService()
    }


    /**
     * Pairs with onResume, which starts the headline rotation again.
     */
    override fun onStop() {
        noticeTimer?.cancel()
        super.onStop()
    }

    /**
     * Chooses which membership banner to show. If a banner was dismissed earlier the same day,
     * both banners stay hidden and the renew dialog is skipped. An expired membership shows the
     * missed-reward banner when there is a reward, or the expired banner otherwise. A valid
     * membership shows a countdown banner only on certain day counts. Any other state hides both
     * banners.
     */
    private fun refreshExpireStatus() {
        val uid = UserInfo.instance.userBean?.id ?: ""
        val closeTime = SPUtils.getInstance(uid).getLong("sp_expire_close_time")
        if (closeTime != 0L && TimeUtil.isToday(closeTime)) {
            layout_expire_notify?.visibility = View.GONE
            layout_reward_missed?.visibility = View.GONE
            return
        }
        if (UserInfo.instance.userBean?.isMembershipExpired == true) {
            val missReward = UserInfo.instance.userBean!!.missReward
            // Truncating to two decimals before the > 0 test means a reward of 0.004 counts as
            // none and shows the expired banner, while 12.349 shows as "12.34 USDT", consistent
            // with the two-decimal text.
            val reward =
                BigDecimal(missReward.toString()).setScale(2, RoundingMode.DOWN).toDouble()
            if (reward > 0.0) {
                layout_expire_notify?.visibility = View.GONE
                layout_reward_missed?.visibility = View.VISIBLE
                tv_reward_missed?.text =
                    OtherUtils.numberFormatLocal(
                        missReward.toString(),
                        2,
                        RoundingMode.DOWN
                    ) + " USDT"
            } else {
                layout_reward_missed?.visibility = View.GONE
                layout_expire_notify?.visibility = View.VISIBLE
                layout_expire_notify?.setBackgroundResource(R.drawable.bg_corner_8_fb6120_shape)
                iv_expire_icon?.setImageResource(R.drawable.ic_vip_expired)
                tv_expire_title?.text = getString(R.string.account_expired)
                tv_more?.visibility = View.VISIBLE
                tv_more?.text = "${getString(R.string.renew_now)} >"
            }
        } else if (UserInfo.instance.userBean?.isMembershipValid == true) {
            // The Long division truncates and then 1 is added, so the result counts partial days
            // as whole ones. With 2.5 days left, 2 + 1 = 3 and the banner shows. With 9.2 days
            // left the result is 10 and it shows. With 7 days left the result is 8 and the banner
            // is hidden.
            val expiredTime = UserInfo.instance.userBean!!.expireAt!!
            val days =
                ((expiredTime - System.currentTimeMillis()) / ONE_DAY_IN_MILLIS).toInt() + 1
            if (days == 10 || days == 5 || days <= 3) {
                layout_expire_notify?.visibility = View.VISIBLE
                layout_expire_notify?.setBackgroundResource(R.drawable.bg_corner_8_ffbb3e_shape)
                iv_expire_icon?.setImageResource(R.drawable.ic_vip_expiring)
                tv_expire_title?.text = String.format(getString(R.string.expire_day), days)
                tv_more?.text = "${getString(R.string.more)} >"
                // The "more" link offers auto-renew, so it is hidden once auto-renew is already
                // on.
                if (UserInfo.instance.userBean?.autoRenew == true) {
                    tv_more?.visibility = View.GONE
                } else {
                    tv_more?.visibility = View.VISIBLE
                }
            } else {
                layout_expire_notify?.visibility = View.GONE
            }
            layout_reward_missed?.visibility = View.GONE
            // Whenever the membership is valid and the day count is three or less, the renew
            // dialog appears, even on days when the banner itself does not show. Its text uses the
            // known activation fee, or "120" when SystemCenter has none.
            if (days <= 3 && renewAlertDialog == null) {
                var renewFee = SystemCenter.instance.activeFee
                if (renewFee.isNullOrEmpty()) {
                    renewFee = "120"
                } else {
                    renewFee = SystemCenter.instance.activeFee
                }
                renewAlertDialog =
                    NewAlertDialog(
                        requireContext(),
                        getString(R.string.renew_dialog_title),
                        String.format(getString(R.string.renew_dialog_desc), renewFee),
                        null, null
                    ) {
                        ActivateActivity.start(requireContext(), null)
                    }
                renewAlertDialog?.show()
            }
        } else {
            layout_expire_notify?.visibility = View.GONE
            layout_reward_missed?.visibility = View.GONE
        }
    }

    /**
     * Called from outside with an exchange key, and acts only when that key matches the current
     * selection. The running task's top activity class name must contain this activity's
     * localClassName, the fragment must be visible, and the strategy tab (position 0) must be
     * selected. Only then is the current pager page asked to reload its symbols.
     */
    fun refreshSymbols(exchange: String) {
        if (this.exchange != exchange) {
            return
        }
        val activityManager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val runningTaskInfo = activityManager?.getRunningTasks(1)
        var cn: ComponentName? = null
        if (runningTaskInfo != null) {
            cn = runningTaskInfo[0].topActivity
            if (cn != null && !cn.className.contains(this.requireActivity().localClassName)) {
                return
            }
        }
        if (isHidden) {
            return
        }
        if (tab_layout?.selectedTabPosition == 0) {
            val f = vp_home.findCurrentFragment(childFragmentManager) as StrategyFragment
            f.symbols()
        }
    }

    /**
     * Sets up a four-column shortcut grid. Each shortcut type string opens its screen. Some go
     * through AppUtil.startActivityWithLogin. "invite" and "vip" check the token themselves and
     * open the login screen instead when it is empty. The rest open directly.
     */
    private fun initCommonlyService() {
        val layoutManager = GridLayoutManager(requireContext(), 4)
        recycler_btn.layoutManager = layoutManager
        homeBtnAdapter = HomeBtnAdapter(requireContext())
        recycler_btn.adapter = homeBtnAdapter
        homeBtnAdapter!!.setOnItemClickListener(object : HomeBtnAdapter.OnItemClickListener {
            override fun onItemClick(type: String) {
                when (type) {
                    "sync" -> {
                        AppUtil.startActivityWithLogin(
                            requireContext(),
                            MineSyncActivity::class.java
                        )
                    }

                    "sync_profit" -> {
                        AppUtil.startActivityWithLogin(requireContext(), SyncProfitActivity::class.java)
                    }

                    "leaderboard" -> {
                        startActivity(Intent(requireContext(), LeaderboardActivity::class.java))
                    }

                    "team_income" -> {
                        AppUtil.startActivityWithLogin(requireContext(), TeamBillActivity::class.java)
                    }

                    "assets" -> {
                        AppUtil.startActivityWithLogin(requireContext(), AssetsActivity::class.java)
                    }

                    "price_notice" -> {
                        startActivity(Intent(requireContext(), PriceNoticeActivity::class.java))
                    }

                    "api_bind" -> {
                        ApiBindActivity.start(requireContext(), false)
                    }

                    "order_profit" -> {
                        AppUtil.startActivityWithLogin(requireContext(), BillActivity::class.java)
                    }

                    "invite" -> {
                        // The return leaves onItemClick only, so the web page is not opened while
                        // no user is logged in.
                        if (UserInfo.instance.isEmptyToken) {
                            startActivity(Intent(requireContext(), LoginActivity::class.java))
                            return
                        }
                        WebActivity.start(
                            requireContext(),
                            "https://ssr.app-host.example/personalcenterPage/invitecode"
                        )
                    }

                    "vip" -> {
                        if (UserInfo.instance.isEmptyToken) {
                            startActivity(Intent(requireContext(), LoginActivity::class.java))
                            return
                        }
                        WebActivity.start(
                            requireContext(),
                            "https://ssr.app-host.example/personalcenterPage/vipCenter"
                        )
                    }

                    "help" -> {
                        AnnounceListActivity.start(requireContext(), 360, getString(R.string.using_help), 2, false)
                    }

                    "more" -> {
                        startActivity(Intent(requireContext(), MoreServicesActivity::class.java))
                    }

                    "course" -> {
                        WebActivity.start(requireContext(), "https://www.app-host.example/video.html", null, null, false)
                    }
                    "instructor" -> {
                        startActivity(Intent(requireContext(), InstructorActivity::class.java))
                    }

                    "counselor" ->{
                        // Shows the inviter's nickname and code from the cached user bean. The
                        // chat button uses invite_imusername, which either came from that same
                        // bean or was filled in by getInviter.
                        AlertDialog.Builder(requireContext())
                            .setTitle(getString(R.string.my_inviter))
                            .setMessage("${UserInfo.instance.userBean?.invite_nickname} (${UserInfo.instance.userBean?.invite_code})")
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.chat)){dialog,_ ->
                                dialog.dismiss()
                                //启动聊天界面
                                SessionHelper.startP2PSession(requireContext(), invite_imusername)
                            }.show()
                    }
                }
            }
        })
    }

    /**
     * Reads the user's chosen shortcut list as JSON from per-user preferences, or falls back to
     * AppUtil's default list. It then drops "leaderboard" and always appends "more" as the last
     * cell. For example, ["sync","leaderboard","assets"] becomes ["sync","assets","more"].
     */
    private fun refreshCommonlyService() {
        val uid = UserInfo.instance.userBean?.id ?: ""
        val commonlyBtnStr = SPUtils.getInstance(uid).getString("sp_commonly_btn")
        var list: List<String>
        if (!commonlyBtnStr.isNullOrEmpty()) {
            list = Gson().fromJson(commonlyBtnStr, UsedServiceListType().type)
        } else {
            list = AppUtil.getDefaultServiceList()
        }
        val list1 = ArrayList<String>()
        for (service in list) {
            if (service != "leaderboard") {
                list1.add(service)
            }
        }
        list1.add("more")
        homeBtnAdapter!!.setData(list1)
    }

    /**
     * Swipe-up gesture for the important-announcement panel. 52 dp is both the minimum text-area
     * height and the height finishLoading restores. 50 dp is an extra margin in the open
     * threshold. The listener returns true for every event, so the panel consumes all touches.
     */
    private fun setAnnouncementTouchListener() {
        val maxStartHeight = SizeUtils.dp2px(52f)
        val maxSpace = SizeUtils.dp2px(50f)
        rl_import_announcement.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                announceEventX = event.x
                announceEventY = event.y
                // The bottom edge is measured only once, on the first touch, and that value is
                // reused by every later gesture.
                if (originTop == 0) {
                    originTop =
                        rl_import_announcement.top + rl_import_announcement.height
                }
            } else if (event?.action == MotionEvent.ACTION_MOVE) {
                // Only moves that are more vertical than horizontal, measured from the down point,
                // resize the panel.
                if (announceEventX != null && abs(event.x - announceEventX!!) < abs(event.y - announceEventY!!)) {
                    if (!isFinishLoading) {
                        val lp =
                            layout_text_content.layoutParams as LinearLayout.LayoutParams
                        if (event.y < announceEventY!!) {
                            if (rl_import_announcement.top > 0) {
                                // The added amount is the full distance from the down point, not
                                // from the previous move. Moves of 10 px and then 20 px above the
                                // down point add 10 and then 20 px, 30 px in total.
                                lp.height += abs(event.y - announceEventY!!).toInt()
                                layout_text_content.layoutParams = lp
                                // Opens once the panel top, less 50 dp, rises above half of the
                                // original bottom edge. With originTop = 1000 px and 50 dp = 150
                                // px, this happens when top < 650 px.
                                if (rl_import_announcement.top - maxSpace < originTop / 2) {
                                    if (!isFinishLoading) {
                                        // Clearing the down point stops further moves in this
                                        // gesture until a new ACTION_DOWN.
                                        announceEventX = null
                                        announceEventY = null
                                        finishLoading()
                                        // The detail screen opens 200 ms after the collapse
                                        // starts, flagged as coming from the pop-up. Both
                                        // announcement fields are then cleared, so onHiddenChanged
                                        // will not show this panel again.
                                        mHandler.postDelayed({
                                            if (announceTitleBean != null) {
                                                AnnounceDetailActivity.start(requireContext(),
                                                    announceTitleBean!!, true)
                                                announceTitleBean = null
                                                announceDetailBean = null
                                            }
                                        }, 200)
                                    }
                                }
                                return@setOnTouchListener true
                            }
                        }
                        if (event.y > announceEventY!!) {
                            // Dragging down shrinks the text area by the distance from the down
                            // point, but only while it is taller than 52 dp.
                            if (lp.height > maxStartHeight) {
                                lp.height -= abs(event.y - announceEventY!!).toInt()
                                layout_text_content.layoutParams = lp
                            }
                        }
                    }
                }
            }

            true
        }
    }

    /**
     * Finishes the opening swipe. Every 10 ms, starting immediately, the text area grows by 30 px
     * and the panel fades while its top is still below 0. Once the top reaches 0, the timer stops
     * and the panel is reset to 52 dp, alpha 1, and gone. The body runs through runOnUiThread
     * because Timer tasks run on a background thread.
     */
    private fun finishLoading() {
        isFinishLoading = true
        mLoadingTimer?.cancel()
        mLoadingTimer = Timer()
        mLoadingTimer!!.schedule(object : TimerTask() {
            override fun run() {
                requireActivity().runOnUiThread {
                    if (rl_import_announcement.top > 0) {
                        val lp =
                            layout_text_content.layoutParams as LinearLayout.LayoutParams
                        lp.height += 30
                        layout_text_content.layoutParams = lp
                        // The fade maps the height ratio onto alpha 1.0 to 0.6: with height 300 px
                        // and originTop 1000 px, alpha = (1 − 0.3) × 0.4 + 0.6 = 0.88.
                        val a = (1 - lp.height * 1.0 / originTop).toFloat() * 0.4f + 0.6f
                        rl_import_announcement.alpha = a
                    } else if (isFinishLoading) {
                        mLoadingTimer?.cancel()
                        mLoadingTimer = null
                        isFinishLoading = false
                        val lp =
                            layout_text_content.layoutParams as LinearLayout.LayoutParams
                        lp.height = SizeUtils.dp2px(52f)
                        layout_text_content.layoutParams = lp
                        rl_import_announcement.alpha = 1f
                        rl_import_announcement.visibility = View.GONE
                    }
                }
            }

        }, 0, 10)
    }

    /**
     * Keeps only a fixed set of five exchange keys from SystemCenter's list, in server order.
     * Every accepted key adds exactly one label, so options and exchangeList stay the same length
     * and order. If no key matches, the method returns and leaves any earlier popup in place, or
     * none.
     */
    private fun initFilterPop() {
        exchangeList.clear()
        SystemCenter.instance.exchangeList?.forEach {
            if (it.exchange == "binance" ||
                it.exchange == "huobi" ||
                it.exchange == "coinbasepro" ||
                it.exchange == "indodax" ||
                it.exchange == "kraken" ) {
                exchangeList.add(it.exchange)
            }
        }
        if (exchangeList.isEmpty()) {
            return
        }
        val options = ArrayList<String>()
        exchangeList.forEach {
            when (it) {
                "kraken" -> options.add(AppUtil.getExchangeStr(requireContext(), it))
                "coinbasepro" -> options.add(AppUtil.getExchangeStr(requireContext(), it))
                "binance" -> options.add(AppUtil.getExchangeStr(requireContext(), it))
                "huobi" -> options.add(AppUtil.getExchangeStr(requireContext(), it))
                "indodax" -> options.add(AppUtil.getExchangeStr(requireContext(), it))
            }
        }
        filterPopupWindow =
            ListPopupWindow(requireContext(), options) { position ->
                val ex = if (position < exchangeList.size) { exchangeList[position] } else { "binance" }
                if (this.exchange != ex) {
                    this.exchange = ex
                    tv_type_filter?.text = options[position]
                    mStrategyFragment?.refreshExchange(exchange)
                    mHotFragment?.refreshExchange(exchange)
                    mVolFragment?.refreshExchange(exchange)
                }
            }
    }

    /**
     * A non-empty ad list swaps the static image for the carousel. An empty list brings the static
     * image back. Errors leave both views as they were.
     */
    private fun getBannerAd() {
        showLoadingDialog()
        MemberHttpManager.getApiService().getBannerAd("groupBanner").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).compose(this.bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }.subscribe(object : ResponseObserver<List<BannerBean>>() {
                    override fun onSuccess(t: List<BannerBean>?) {
                        if (!t.isNullOrEmpty()) {
                            banner?.visibility = View.VISIBLE
                            iv_banner?.visibility = View.GONE
                            startBanner(t)
                        } else {
                            banner?.visibility = View.GONE
                            iv_banner?.visibility = View.VISIBLE
                        }
                    }

                    override fun onError(e: Throwable) {
                    }

                })
    }

    /**
     * Casts the banner view to its typed form and binds each ad's image name onto a fixed image
     * base path, with a placeholder while it loads and the image stretched to fill the slot. Click
     * handling uses the link: two keywords open the ranking screens, http or https links open in
     * the web screen, and any other link is ignored.
     */
    private fun startBanner(adList: List<BannerBean>) {
        (banner as Banner<BannerBean, BannerImageAdapter<BannerBean>>?)?.setAdapter(object : BannerImageAdapter<BannerBean>(adList) {
            override fun onBindView(holder: BannerImageHolder, data: BannerBean, position: Int, size: Int) {
                holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                Glide.with(requireContext())
                    .load("https://api.app-host.example/sso/images/${data.image}")
                    .placeholder(R.drawable.ic_image_holder)
                    .into(holder.imageView)
            }

        })?.addBannerLifecycleObserver(this)
            ?.setIndicator(CircleIndicator(requireContext()))
            ?.setOnBannerListener { data, position ->
                val link = (data as BannerBean).link
                if (link == "rankinglist") { //Ranking List
                    startActivity(Intent(
                        requireActivity(),
                        LeaderboardActivity::class.java
                    ))
                } else if (link == "circlerankinglist") { //Group Ranking
                    startActivity(Intent(
                        requireActivity(),
                        CircleRankActivity::class.java
                    ))
                } else if(link.startsWith("http://") || link.startsWith("https://")) {
                    WebActivity.start(requireContext(), link)
                }
            }
            ?.start()
    }

    /**
     * Any running rotation is always cancelled first. A new one starts only when there are at
     * least two headlines, so a single headline stays fixed. After 5 s, and then every 5 s, the
     * index advances and wraps; with three items it runs 0, 1, 2, 0.
     */
    private fun startAnnounceTimer() {
        noticeTimer?.cancel()
        if (announceList.size > 1) {
            noticeTimer = Timer()
            noticeTimer?.schedule(object : TimerTask() {
                override fun run() {
                    mHandler.post {
                        announceIndex++
                        if (announceIndex >= announceList.size) {
                            announceIndex = 0
                        }
                        switcher_announce?.setText(announceList[announceIndex].content)
                    }
                }
            }, 5000, 5000)
        }
    }

    /**
     * Requests the announcement menu in the language mapped by AppUtil. On success it rebuilds the
     * headline list, picks the pop-up candidate, and may fetch its detail. Both success and error
     * then replace any pending RxTimer with a new 60 × 60 × 1000 ms (one hour) timer carrying
     * DocsMenuTimerAction, so a failed load still arms the same action.
     */
    fun getdocsmenu(menuid: Int, level: Int? = null) {
        val language = UserInfo.instance.getUserLanguage()
        showLoadingDialog()
        HttpManager.getApiService()
            .getdocsmenu("Royal Q", menuid, AppUtil.getAnnounceLanguage(language), level)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle()).doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<AnnounceTitleBean>() {
                override fun onSuccess(t: AnnounceTitleBean) {
                    announceList.clear()
                    // Collect at most five announcements that have content
                    run outer@{
                        t.data?.forEach {
                            it.children?.forEach { child ->
                                if (!child.content.isNullOrEmpty()) {
                                    announceList.add(child)
                                    if (announceList.size >= 5) {
                                        return@outer
                                    }
                                }
                            }
                        }
                    }
                    // The old rotation is stopped before the list changes. Only a non-empty result
                    // shows its first item and restarts the rotation.
                    noticeTimer?.cancel()
                    if (announceList.isNotEmpty()) {
                        switcher_announce?.setText(announceList[0].content)
                        startAnnounceTimer()
                    }
                    for (item in announceList) {
                        if (item.popup == 1) {
                            announceTitleBean = item
                            break
                        }
                    }
                    if (announceTitleBean != null) {
                        val uid = UserInfo.instance.userBean?.id ?: ""
                        val id = SPUtils.getInstance(uid).getInt("sp_announce")
                        val time = SPUtils.getInstance(uid).getLong("sp_announce_time")
                        // The detail is fetched when the candidate's menu id differs from the
                        // stored "sp_announce" id, or when more than 1000 × 60 × 60 × 12 ms (12
                        // hours) have passed since the stored "sp_announce_time".
                        if (announceTitleBean!!.menuid != id || System.currentTimeMillis() - time > 1000 * 60 * 60 * 12) {
                            getdocsdetails(announceTitleBean!!)
                        }
                    }
                    updateAnnounceTimer?.cancel()
                    updateAnnounceTimer = RxTimer()
                    updateAnnounceTimer!!.timer(60 * 60 * 1000L, DocsMenuTimerAction(this@HomeFragment))
                }

                override fun onError(e: Throwable) {
                    updateAnnounceTimer?.cancel()
                    updateAnnounceTimer = RxTimer()
                    updateAnnounceTimer!!.timer(60 * 60 * 1000L, DocsMenuTimerAction(this@HomeFragment))
                }
            })
    }

    /**
     * Fetches the full text of one announcement by its menu id. The response goes to
     * AnnounceDetailObserver, which is given both the item and this fragment.
     */
    private fun getdocsdetails(it: AnnounceTitleBean.Data) {
        val language = UserInfo.instance.getUserLanguage()
        val announceLanguage = AppUtil.getAnnounceLanguage(language)
        showLoadingDialog()
        HttpManager.getApiService().getdocsdetails("Royal Q", it.menuid, announceLanguage)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle()).doFinally {
                dismissLoadingDialog()
            }.subscribe(AnnounceDetailObserver(it, this))
    }

    /**
     * Detail for the pending pop-up panel. Non-null means there is content waiting to be shown; it
     * is cleared when the panel is swiped open or closed.
     */
    var announceDetailBean: AnnounceDetailBean? = null
    /**
     * Index of the headline currently shown. The rotation timer advances it, and the headline
     * click bounds-checks it before use.
     */
    var announceIndex = 0
    /**
     * Does nothing while the fragment is hidden; onHiddenChanged calls it again later. The content
     * is parsed as HTML in legacy mode, and a null body becomes an empty string.
     */
    fun showAlertAnnouncement() {
        if (!isHidden && announceDetailBean != null) {
            rl_import_announcement.visibility = View.VISIBLE
            tv_announce_title.text = announceDetailBean!!.data?.docdet?.title
            tv_announce_content.text = HtmlCompat.fromHtml(announceDetailBean!!.data?.docdet?.content ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            enterAnnouncementAnimator()
        }
    }

    /**
     * Announcement panel entrance animation
     */
    private fun enterAnnouncementAnimator() {
        // Starts the panel shifted down by its own height and moves it to its resting place over
        // 1000 ms, so it slides up from below.
        val animator = ObjectAnimator.ofFloat(rl_import_announcement, "translationY",
                rl_import_announcement.height.toFloat(), 0f)
        animator.setDuration(1000)
        animator.start()
    }

    /**
     * Announcement panel exit animation
     */
    private fun exitAnnouncementAnimator() {
        // Moves the panel down by its own height over 1000 ms and only then sets it to GONE. The
        // panel keeps that offset, and the next entrance animation starts from the same height
        // anyway.
        val animatorSet = AnimatorSet()
        val translationY = ObjectAnimator.ofFloat(rl_import_announcement, "translationY",
                0f, rl_import_announcement.height.toFloat())
        animatorSet.play(translationY)
        animatorSet.setDuration(1000)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                rl_import_announcement?.visibility = View.GONE
            }
        })
        animatorSet.start()
    }

    /**
     * Stores the server list in SystemCenter even when it is null or empty. Only a non-empty list
     * is also cached as JSON in the app-wide preferences (not the per-user ones) and used to
     * rebuild the filter popup. This call shows no loading dialog.
     */
    private fun getExchangeList() {
        HttpManager.getApiService().getExchangeList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .subscribe(object : ResponseListObserver3<ExchangeBean>() {
                    override fun onSuccess(t: List<ExchangeBean>?, total: Int) {
                        SystemCenter.instance.exchangeList = t
                        if (!t.isNullOrEmpty()) {
                            SPUtils.getInstance().put("sp_exchange_list", Gson().toJson(t))
                            initFilterPop()
                        }
                    }

                    override fun onError(e: Throwable) {
                    }

                })
    }


    /**
     * Clicks on the security log, scan, course, menu, headline and help-more views are debounced
     * with OtherUtils.isFastClick. The security log and scan views send a logged-out user to the
     * login screen first.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            //Security logs (security notifications)
            R.id.iv_security_log -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                if (UserInfo.instance.isEmptyToken) {
                    startActivity(Intent(activity, LoginActivity::class.java))
                    return
                }
                startActivity(Intent(activity, SecurityLogActivity::class.java))
            }
            //Scan
            R.id.iv_scan -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                if (UserInfo.instance.isEmptyToken) {
                    startActivity(Intent(activity, LoginActivity::class.java))
                    return
                }
                // The scanner opens only if all three permissions are granted. The extra_result
                // flag asks it to return the scanned text, which arrives in onActivityResult under
                // REQUEST_CODE_SCAN.
                PermissionUtil.requestPermission(activity, { status: Boolean, result, reason ->
                    if (status) {
                        val intent1 = Intent(activity, QrScanActivity::class.java)
                        intent1.putExtra("extra_result", true)
                        startActivityForResult(intent1, REQUEST_CODE_SCAN)
                    }

                }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            R.id.ll_course -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                WebActivity.start(requireContext(), "https://www.app-host.example/video.html", null, null, false)
            }
            //Home page menu navigation
            R.id.iv_menu -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AnnounceListActivity.start(requireContext(), 391, requireContext().getString(R.string.new_announcement), 2)
            }

            //Header announcement
            R.id.switcher_announce -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                // Guards against an empty list or an index left over from a longer list.
                if (announceList.size == 0 || announceIndex >= announceList.size) {
                    return
                }
                AnnounceDetailActivity.start(requireContext(), announceList[announceIndex])
            }

            R.id.tv_help_more -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                AnnounceListActivity.start(requireContext(), 360, getString(R.string.using_help), 2, false)
            }

            // Both help links open fixed announcement ids.
            R.id.tv_help_1 -> {
                AnnounceDetailActivity.start(requireContext(), 1689)
            }

            R.id.tv_help_2 -> {
                AnnounceDetailActivity.start(requireContext(), 1682)
            }

            R.id.tv_type_filter -> {
                filterPopupWindow?.showAsDropDown(tv_type_filter, 0, 0, 0)
            }

            // Clearing both fields before the slide-out stops onHiddenChanged from showing this
            // panel again.
            R.id.iv_close -> {
                announceTitleBean = null
                announceDetailBean = null
                exitAnnouncementAnimator()
            }

            // Storing now as the per-user close time makes refreshExpireStatus hide both banners
            // while TimeUtil.isToday holds for that time. The posted bus event reaches this
            // fragment's own subscription as well.
            R.id.iv_expire_close -> {
                layout_expire_notify?.visibility = View.GONE
                val uid = UserInfo.instance.userBean?.id ?: ""
                SPUtils.getInstance(uid).put("sp_expire_close_time", System.currentTimeMillis())
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
            }

            // Assumes a logged-in user, because userBean is dereferenced with !!. A valid
            // membership is offered auto-renewal. Otherwise the expired dialog checks the balance,
            // first fetching the fee when SystemCenter has none. Both paths pass isActivate =
            // true, so the user goes straight to activation or deposit.
            R.id.tv_more -> {
                if (UserInfo.instance.userBean!!.isMembershipValid) {
                    ExpiringDialog(requireContext()) {
                        renewal()
                    }.show()
                } else {
                    ExpiredDialog(requireContext()) {
                        val activeFee = SystemCenter.instance.activeFee

                        if (activeFee.isNullOrEmpty()){
                            checkBalanceForActivateWithFee(true)
                        } else {
                            checkBalanceForActivate(true)
                        }
                    }.show()
                }
            }

            R.id.iv_reward_missed -> {
                layout_reward_missed?.visibility = View.GONE
                val uid = UserInfo.instance.userBean?.id ?: ""
                SPUtils.getInstance(uid).put("sp_expire_close_time", System.currentTimeMillis())
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
            }

            R.id.tv_notify_renew -> {
                ActivateActivity.start(requireContext(), null)
            }

        }
    }

    /**
     * When the scanned text starts with either of the two login-QR URL prefixes, whatever follows
     * the prefix is passed to ScanLoginActivity as the serial. For example, prefix + "abc123"
     * gives "abc123". Any other text, including null, goes to ScanResultActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SCAN) {
            val result: String? = data?.getStringExtra("extra_result")
            if (result != null && result.startsWith("https://www.app-host.example/qr/")) {
                val sn = result.substring("https://www.app-host.example/qr/".length)
                ScanLoginActivity.start(requireActivity(), sn)
            } else if (result != null && result.startsWith("https://app-host.example/qr/")) {
                val sn = result.substring("https://app-host.example/qr/".length)
                ScanLoginActivity.start(requireActivity(), sn)
            } else {
                ScanResultActivity.start(requireActivity(), result)
            }
        }
    }

    /**
     * Chains two requests: the activation cost config is read first and stored in SystemCenter,
     * and flatMap then requests the account balances. Both requests run on the io scheduler before
     * the result reaches the main thread.
     */
    private fun checkBalanceForActivateWithFee(
        isActivate: Boolean,
        activateToIntent: Intent? = null
    ) {
        showLoadingDialog()
        HttpManager.getApiService()
            .sysConfig("activate_cost")
            .flatMap { t ->
                val fee = t["data"].asString
                // An empty config value falls back to "120", so the later BigDecimal conversion
                // always gets a value.
                SystemCenter.instance.activeFee = if (fee.isNullOrEmpty()) "120" else fee
                HttpManager.getApiService().account(UserInfo.instance.userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this@HomeFragment.bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // The balance stays "0" when no USDT entry exists. If several entries match,
                    // the last one wins.
                    var usdt = "0"
                    t?.forEach {
                        if (it.asset == "USDT") usdt = it.balance
                    }
                    val activeFee = SystemCenter.instance.activeFee
                    val fee = if (activeFee.isNullOrEmpty()) "120" else SystemCenter.instance.activeFee
                    // compareTo returns −1, 0 or 1, so "> -1" means the balance is at least the
                    // fee. BigDecimal compareTo ignores scale: "120.00" against "120" gives 0,
                    // which counts as enough, while "119.99" gives −1.
                    val enough = BigDecimal(usdt).compareTo(BigDecimal(fee)) > -1
                    showActivateRequiredDialog(isActivate, enough, activateToIntent)
                }
            })
    }

    /**
     * Checks whether the USDT balance covers the activation fee.
     * isActivate true: open activation or deposit directly
     * false: ask first in a dialog
     */
    private fun checkBalanceForActivate(
        isActivate: Boolean,
        activateToIntent: Intent? = null,
    ) {
        // Same balance check as checkBalanceForActivateWithFee, but it trusts the fee already held
        // in SystemCenter and falls back to "120" if that is empty.
        showLoadingDialog()
        HttpManager.getApiService()
            .account(UserInfo.instance.userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this@HomeFragment.bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var usdt = "0"
                    t?.forEach {
                        if (it.asset == "USDT") usdt = it.balance
                    }
                    val activeFee = SystemCenter.instance.activeFee
                    val fee = if (activeFee.isNullOrEmpty()) "120" else SystemCenter.instance.activeFee
                    val enough = BigDecimal(usdt).compareTo(BigDecimal(fee)) > -1
                    showActivateRequiredDialog(isActivate, enough, activateToIntent)
                }
            })
    }

    /**
     * Turns the balance check into one of four outcomes. With isActivate true, an enough balance
     * opens activation and a short balance opens deposit tagged "VERIFY_ACTIVATE". With isActivate
     * false, a two-button dialog asks first. activateToIntent is passed on unchanged.
     */
    private fun showActivateRequiredDialog(
        isActivate: Boolean,
        isEnough: Boolean,
        activateToIntent: Intent? = null
    ) {
        if (isActivate) {
            if (isEnough) {
                ActivateActivity.start(
                    requireContext(), activateToIntent
                )
            } else {
                DepositActivity.start(
                    requireContext(), "VERIFY_ACTIVATE", activateToIntent
                )
            }
        } else {
            if (isEnough) {
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    getString(R.string.sufficient_balance_active),
                    getString(R.string.later),
                    getString(R.string.go_activate)
                ) {
                    ActivateActivity.start(
                        requireContext(),
                        activateToIntent
                    )
                }.show()
            } else {
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    getString(R.string.insufficient_balance_deposit),
                    getString(R.string.later),
                    getString(R.string.go_deposit),
                ) {
                    DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
                }.show()
            }
        }
    }

    /**
     * Sends autoRenew = true. On success it updates the cached user bean and calls updateUserInfo,
     * then redraws the banner, where the "more" link now hides, and posts BUS_REFRESH_LEVEL, which
     * also re-triggers this fragment's own refreshExpireStatus.
     */
    private fun renewal() {
        showLoadingDialog()
        val param = JsonObject()
        param.addProperty("autoRenew", true)
        HttpManager.getApiService().autoRenew(param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally {
                dismissLoadingDialog();
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    UserInfo.instance.userBean?.autoRenew = true
                    UserInfo.instance.updateUserInfo()
                    refreshExpireStatus()
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
                }

            })
    }


    /**
     * Looks up the inviter by the id in the cached user bean. It writes the inviter's chat name
     * into that bean, calls updateUserInfo, and copies the name into the field the "counselor"
     * shortcut uses. A null response changes nothing.
     */
    private fun getInviter() {
        MemberHttpManager.getApiService()
            .userInfo(UserInfo.instance.userBean?.inviter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .subscribe(object: ResponseObserver<UserBean>(){
                override fun onSuccess(t: UserBean?) {
                    if(t != null) {
                        UserInfo.instance.userBean?.invite_imusername = t.im_username
                        UserInfo.instance.updateUserInfo()
                        invite_imusername = t.im_username
                    }
                }
            })
    }

    companion object {
        /**
         * Request code that ties the scanner launch in onClick to its result in onActivityResult.
         */
        private const val REQUEST_CODE_SCAN = 100
    }
}

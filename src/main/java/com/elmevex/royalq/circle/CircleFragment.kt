/*
 * Shows a paged list of groups under a header row that holds a banner, a language picker, a sort
 * filter, a search entry and a membership-expiry notice. init wires the list with an
 * LRecyclerViewAdapter that wraps CircleAdapter plus the inflated header, then loads the banner
 * and the first page. Pull-to-refresh, load-more, the sort popup and a language result all reset
 * or advance offset and call groupList, which merges pages into mList. An RxBus subscription
 * re-checks the expiry notice, and the renew link compares the USDT balance with the activation
 * fee to choose between activation and deposit.
 */
package com.elmevex.royalq.circle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.CircleAdapter
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.BannerBean
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.member.LanguageActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TimeUtil
import com.elmevex.royalq.widget.EmptyView
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

class CircleFragment : BaseFragment() {

    companion object {
        /**
         * Request code for LanguageActivity; onActivityResult only acts on results that carry this
         * code.
         */
        const val REQUEST_CODE_LANG = 100
    }

    /**
     * Every header lookup goes through this view, so those lookups do nothing until init has
     * inflated it.
     */
    private var headView: View? = null
    /**
     * Language code sent with each group query. It starts from the user setting, is replaced by
     * the picker result, and groupList rewrites zh-HK to zh-TW in place.
     */
    private var lang: String? = null
    /**
     * Kept so that onDestroy can unregister the same stream that was registered here.
     */
    private var observable: Observable<RxBusBean>? = null

    /**
     * Receives every RxBusBean posted on the bus but reacts only to BUS_REFRESH_LEVEL. The close
     * button of the expiry notice posts that id, so this fragment re-runs refreshExpireStatus on
     * its own post as well.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable?.subscribe(Consumer {
            if (it.id == BusConstants.BUS_REFRESH_LEVEL) {
                refreshExpireStatus()
            }
        })
    }


    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initObservable()
        getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.layoutManager = LinearLayoutManager(requireContext())
        // Inflated with no parent so it can be added to the wrapper adapter as a header row. It
        // must exist before refreshExpireStatus, initBanner and the listeners below, which all
        // find their views through headView.
        headView = LayoutInflater.from(requireContext()).inflate(R.layout.header_circle, null)

        adapter = CircleAdapter(requireContext())
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        mLRecyclerViewAdapter?.addHeaderView(headView)

        getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.adapter = mLRecyclerViewAdapter
        // Reloads from the first page without the loading dialog; the list's own refresh state is
        // ended by refreshComplete in groupList.
        getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.setOnRefreshListener {
            offset = 0
            groupList(false)
        }
        getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.setOnLoadMoreListener {
            // Offsets step by whole pages (0, 20, 40 with limit 20). A failed page steps offset
            // back.
            offset += limit
            groupList(false)
        }

        refreshExpireStatus()
        initBanner()

        lang = UserInfo.getInstance().userLanguage
        headView?.findViewById<TextView>(R.id.tv_circle_lang)?.text = AppUtil.getLanguageStr(requireContext(), lang)

        val filterList = ArrayList<String>()
        filterList.add(getString(R.string.filter_default))
        filterList.add(getString(R.string.filter_time))
        // Choosing the sort that is already active does nothing. A new value is stored in sort and
        // swaps the filter icon (down arrow for 1, plain icon otherwise), then the list reloads
        // from offset 0 with the loading dialog.
        filterPopupWindow = ListPopupWindow(requireContext(), filterList) {
            if (it != sort) {
                sort = it
                if (sort == 1) {
                    headView?.findViewById<ImageView>(R.id.iv_filter)?.setImageResource(R.drawable.ic_circle_filter_down)
                } else {
                    headView?.findViewById<ImageView>(R.id.iv_filter)?.setImageResource(R.drawable.ic_circle_filter)
                }
                offset = 0
                groupList(true)
            }
        }
        headView?.findViewById<TextView>(R.id.tv_circle_lang)?.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            LanguageActivity.start(this, lang, REQUEST_CODE_LANG)
        }

        headView?.findViewById<ImageView>(R.id.iv_filter)?.setOnClickListener { v ->
            if (OtherUtils.isFastClick()) return@setOnClickListener
            filterPopupWindow?.showAsDropDown(v, SizeUtils.dp2px(10f), 0, 0)
        }
        headView?.findViewById<TextView>(R.id.tv_search)?.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(requireContext(), CircleSearchActivity::class.java))
        }

        headView?.findViewById<AppCompatTextView>(R.id.tv_more)?.setOnClickListener {
            // The tap does something only when the membership is not valid, and the !! throws if
            // no user bean is loaded. A cached fee lets the balance check run at once; without
            // one, the fee is fetched first. Both calls pass isActivate = true, so the user goes
            // straight to activation or deposit with no second dialog.
            if (!UserInfo.getInstance().userBean!!.isMembershipValid) {
                ExpiredDialog(requireContext()) {
                    val activeFee = SystemCenter.getInstance().activeFee
                    if (!activeFee.isNullOrEmpty()) {
                        checkBalanceForActivate(true)
                    } else {
                        checkBalanceForActivateWithFee(true)
                    }
                }.show()
            }
        }

        // Stores the close time in this user's preferences, so refreshExpireStatus keeps the
        // notice hidden for the rest of that day. The bus post also reaches this fragment's own
        // subscriber and any other subscriber of that id.
        headView?.findViewById<AppCompatImageView>(R.id.iv_expire_close)?.setOnClickListener {
            headView?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
            val userId = UserInfo.getInstance().userBean?.id ?: ""
            SPUtils.getInstance(userId).put("sp_expire_close_time", System.currentTimeMillis())
            RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
        }

        refresh()
    }

    override fun onDestroy() {
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
        super.onDestroy()
    }

    /**
     * Reloads from the first page with the loading dialog; called at the end of init and after the
     * language changes.
     */
    fun refresh() {
        offset = 0
        groupList(true)
    }

    /**
     * Holds all pages loaded so far. It is created on the first successful load and passed to the
     * adapter again after each page.
     */
    private var mList: MutableList<GroupBean>? = null
    private var adapter: CircleAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    /**
     * Index of the first item requested; only ever a multiple of limit.
     */
    private var offset = 0
    /**
     * Sent unchanged as the sort argument of the group query; 0 until the filter popup changes it.
     */
    private var sort = 0
    private var limit = 20
    private var filterPopupWindow: ListPopupWindow? = null
    /**
     * Requests limit groups starting at offset with the current lang and sort. The result is
     * observed on the main thread and bound to the fragment lifecycle. doFinally dismisses the
     * loading dialog whether or not this call showed it.
     */
    private fun groupList(isShowLoading: Boolean) {
        if (isShowLoading) {
            showLoadingDialog()
        }
        if (lang == "zh-HK") {
            lang = "zh-TW"
        }
        HttpManager.getApiService().groupList(offset, limit, null, true, null, null, null, lang, sort)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object :
                ResponseListObserver2<GroupBean?>() {
                override fun onSuccess(t: List<GroupBean?>?, total: Int) {

                    if (mList == null) {
                        mList = ArrayList<GroupBean>()
                    }
                    // Offset 0 marks a fresh load, so earlier pages are dropped and the no-more
                    // flag is reset before the new page is added.
                    if (offset == 0) {
                        mList!!.clear()
                        getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList!!.addAll(t as MutableCollection<GroupBean>)
                    }
                    adapter?.setData(mList)
                    // A short page ends paging. With limit 20, a page of 7 sets no-more and
                    // load-more stops. A full page of 20 leaves paging open even when it was the
                    // last; the next request then returns fewer items and sets the flag.
                    if ((t?.size ?: 0) < limit) {
                        getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.setNoMore(true)
                    }
                    getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty view sits inside the header, so it can show while the list has no
                    // rows; the footer is hidden in that case.
                    if (mList.isNullOrEmpty()) {
                        headView?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.VISIBLE
                        getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.setFooterVisibility(View.GONE)
                    } else {
                        headView?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.GONE
                    }
                }

                // The refresh state ends and offset goes back one page. Example: load-more moves
                // offset from 20 to 40, the call fails, offset returns to 20, and the next
                // load-more asks for 40 again. Offset 0 stays as it is.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    getView()?.findViewById<LxRecyclerView>(R.id.recycler_view)?.refreshComplete(0)
                    if (offset >= limit) {
                        offset -= limit
                    }
                }
            })
    }

    private fun refreshExpireStatus() {
        // 检查是否关闭了过期通知
        val userId = UserInfo.getInstance().userBean?.id ?: ""
        val closeTime = SPUtils.getInstance(userId).getLong("sp_expire_close_time")
        // A close time from today hides the notice whatever the membership state; a stored 0
        // counts as never closed.
        if (closeTime != 0L && TimeUtil.isToday(closeTime)) {
            headView?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
            return
        }
        // Shown only for an expired membership, with the link text set to the renew label.
        if (UserInfo.getInstance().userBean?.isMembershipExpired == true) {
            headView?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.VISIBLE
            val more = headView?.findViewById<AppCompatTextView>(R.id.tv_more)
            more?.text = getString(R.string.renew_now) + " >"
        } else {
            headView?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
        }
    }

    /**
     * Picks the static banner image by language before the remote banner is fetched: exactly zh-cn
     * gets one image, any other zh- code a second, everything else a third. Lowercasing makes
     * "zh-CN" match the first case; the !! throws if no language is set.
     */
    private fun initBanner() {
        val language = UserInfo.getInstance().userLanguage!!.lowercase()
        when {
            language == "zh-cn" -> {
                headView?.findViewById<ImageView>(R.id.iv_banner)?.setImageResource(R.drawable.bg_circle_banner_cn)
            }

            language.startsWith("zh-") -> {
                headView?.findViewById<ImageView>(R.id.iv_banner)?.setImageResource(R.drawable.bg_circle_banner_tw)
            }

            else -> {
                headView?.findViewById<ImageView>(R.id.iv_banner)?.setImageResource(R.drawable.bg_circle_banner_en)
            }
        }
        getBannerAd()
    }

    /**
     * An error is ignored and leaves the static image as it was. A non-empty result shows the
     * carousel and hides the static image; an empty or null result does the reverse.
     */
    private fun getBannerAd() {
        showLoadingDialog()
        MemberHttpManager.getApiService().getBannerAd("groupBanner")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<BannerBean>>() {
                override fun onSuccess(t: List<BannerBean>?) {
                    if (!t.isNullOrEmpty()) {
                        headView?.findViewById<Banner<*, *>>(R.id.banner_circle)?.visibility = View.VISIBLE
                        headView?.findViewById<ImageView>(R.id.iv_banner)?.visibility = View.GONE
                        startBanner(t)
                    } else {
                        headView?.findViewById<Banner<*, *>>(R.id.banner_circle)?.visibility = View.GONE
                        headView?.findViewById<ImageView>(R.id.iv_banner)?.visibility = View.VISIBLE
                    }
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    /**
     * Each item's image is loaded with Glide by appending its image name to a fixed base path,
     * stretched with FIT_XY and shown with a placeholder until it loads.
     * addBannerLifecycleObserver ties the carousel to this fragment's lifecycle.
     */
    private fun startBanner(list: List<BannerBean>?) {
        headView?.findViewById<Banner<BannerBean, BannerImageAdapter<BannerBean>>>(R.id.banner_circle)?.setAdapter(
            object : BannerImageAdapter<BannerBean>(list) {
                override fun onBindView(holder: BannerImageHolder, data: BannerBean, position: Int, size: Int) {
                    holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                    Glide.with(requireContext())
                        .load("https://api.app-host.example/sso/images/" + data.image)
                        .placeholder(R.drawable.ic_image_holder)
                        .into(holder.imageView)
                }
            })
        headView?.findViewById<Banner<BannerBean, BannerImageAdapter<BannerBean>>>(R.id.banner_circle)?.addBannerLifecycleObserver(this)
            ?.setIndicator(CircleIndicator(requireContext()))
            ?.setOnBannerListener { data, _ ->
                val link = (data as BannerBean).link
                // Two fixed link keys open the ranking screens, and http or https links open
                // WebActivity. Any other link value does nothing on click.
                if (link == "rankinglist") {
                    startActivity(Intent(requireActivity(), LeaderboardActivity::class.java))
                } else if (link == "circlerankinglist") {
                    startActivity(Intent(requireActivity(), CircleRankActivity::class.java))
                } else if (link.startsWith("http://") || link.startsWith("https://")) {
                    WebActivity.start(requireContext(), link)
                }
            }?.start()
    }

    /**
     * Reads the activate_cost config, caches it in SystemCenter and then fetches the account in
     * the same chain, so the comparison uses the fee just fetched. Both requests share one loading
     * dialog.
     */
    private fun checkBalanceForActivateWithFee(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService.sysConfig("activate_cost")
            .flatMap { jsonObject ->
                val activeFee = jsonObject.get("data").asString
                // An empty config value falls back to "120". Once cached, later renew taps take
                // the checkBalanceForActivate path instead.
                SystemCenter.getInstance().activeFee = activeFee.takeUnless { it.isNullOrEmpty() } ?: "120"
                val userId = UserInfo.getInstance().userBean?.id
                apiService.account(userId)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(accountBeans: List<AccountBean>?) {
                    // Starts at "0", so a missing USDT account counts as a zero balance; if
                    // several USDT entries come back, the last one wins.
                    var USDTAmount = "0"
                    accountBeans?.forEach { bean ->
                        if (bean.asset == "USDT") {
                            USDTAmount = bean.balance
                        }
                    }
                    val activeFee = SystemCenter.getInstance().activeFee.takeUnless { it.isNullOrEmpty() } ?: "120"
                    val usdt = BigDecimal(USDTAmount)
                    // BigDecimal compares by numeric value. A balance of "119.5" against a fee of
                    // "120" is insufficient and leads to deposit; "120.00" against "120" is
                    // sufficient.
                    val isSufficient = usdt >= BigDecimal(activeFee)
                    showActivateRequiredDialog(isActivate, isSufficient, activateToIntent)
                }
            })
    }

    /**
     * Same check as checkBalanceForActivateWithFee but without the config request; it reads
     * whatever fee is cached, or "120" when the cache is empty.
     */
    private fun checkBalanceForActivate(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        val userId = UserInfo.getInstance().userBean?.id
        apiService.account(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(accountBeans: List<AccountBean>?) {
                    var USDTAmount = "0"
                    accountBeans?.forEach { bean ->
                        if (bean.asset == "USDT") {
                            USDTAmount = bean.balance
                        }
                    }
                    val activeFee = SystemCenter.getInstance().activeFee.takeUnless { it.isNullOrEmpty() } ?: "120"
                    val usdt = BigDecimal(USDTAmount)
                    val isSufficient = usdt >= BigDecimal(activeFee)
                    showActivateRequiredDialog(isActivate, isSufficient, activateToIntent)
                }
            })
    }

    /**
     * With isActivate the matching screen opens at once. Without it, a dialog explains the need,
     * and its confirm button opens the same screen. Deposit gets the "VERIFY_ACTIVATE" tag, and
     * activateToIntent is passed on in both cases.
     */
    private fun showActivateRequiredDialog(isActivate: Boolean, balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        if (isActivate) {
            if (balanceSufficient) {
                ActivateActivity.start(requireContext(), activateToIntent)
            } else {
                DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
            }
        } else if (balanceSufficient) {
            NewAlertDialog(requireContext(),
                getString(R.string.action_required),
                getString(R.string.sufficient_balance_active),
                getString(R.string.later),
                getString(R.string.go_activate)) {
                ActivateActivity.start(requireContext(), activateToIntent)
            }.show()
        } else {
            NewAlertDialog(requireContext(),
                getString(R.string.action_required),
                getString(R.string.insufficient_balance_deposit),
                getString(R.string.later),
                getString(R.string.go_deposit)) {
                DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results with data for the language request are handled, so a cancelled picker
        // leaves the language unchanged. Picking the language already in use does not reload.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == REQUEST_CODE_LANG) {
            val extraLang = data.getStringExtra("extra_lang")
            // The label and the lang field change here, and the list is reloaded with the new
            // language.
            if (lang != extraLang) {
                lang = extraLang
                headView?.findViewById<TextView>(R.id.tv_circle_lang)?.text = AppUtil.getLanguageStr(requireContext(), lang)
                refresh()
            }
        }
    }

    /**
     * Layout of this fragment; the getView lookups in init expect it to contain recycler_view.
     */
    override fun getLayoutId(): Int = R.layout.fragment_circle
}

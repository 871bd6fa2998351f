/*
 * Shows the signed-in member's USDT and RP balances, a local-currency estimate and a paged list of
 * finished transfers, with entry points to deposit, withdraw, transfer and renew. The balances and
 * the transfer list come from separate requests, `account` and `transfer`. Both run on each
 * `onResume` and on each pull-to-refresh, and their results land in fields that `refreshBalance`
 * and the list adapter read. The fields `offset`, `limit`, `min` and `max` hold the paging and
 * date-window state that every `transfer` call sends. An expired membership runs through a fee and
 * balance check in `checkBalanceForActivate*`, which then sends the user to activation or to
 * deposit.
 */
package com.elmevex.royalq.member

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.fastjson.JSONObject
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.CoinOutActivity
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.coin.TransferActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.adpater.AssetsAdapter
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.module.TransferBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TimeUtil
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_assets.*
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class AssetsActivity : BaseSwipeActivity() {
    /**
     * Wrapped by mLRecyclerViewAdapter so that the balance header can sit above the transfer rows
     * in one scrolling list.
     */
    private var adapter: AssetsAdapter? = null
    private var datePicker: OptionsPickerView<String>? = null
    /**
     * Accumulated transfer rows across pages; created lazily on the first successful response and
     * cleared whenever a page for offset 0 arrives.
     */
    private var mList: MutableList<TransferBean>? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var headView: View? = null
    internal var headerHolder: HeaderHolder? = null
    /**
     * Paging cursor sent to the server: refresh and date changes reset it to 0, and load-more
     * advances it by limit (0, 20, 40, …).
     */
    private var offset = 0
    private var limit = 20
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Start of the date window in epoch milliseconds as a string; "0" with a null max means no day
     * has been picked yet.
     */
    private var min = "0"
    private var max: String? = null
    /**
     * Kept as the server's string so it can feed BigDecimal and the number formatter without
     * losing precision.
     */
    private var usdtBalance = "0"  // USDT 资产余额
    private var rpBalance = "0"    // RP 资产余额

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = AssetsAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter
        headView = LayoutInflater.from(this).inflate(R.layout.header_assets, null)
        headerHolder = HeaderHolder(headView as View)
        mLRecyclerViewAdapter!!.addHeaderView(headView)
        // The eye toggle reads the persisted "assetEyes" preference; any value other than "close",
        // including a missing map, starts in the shown state.
        headerHolder?.tv_asset_title?.isSelected = UserInfo.getInstance().userBean?.props?.info?.get("assetEyes") != "close"
        headerHolder?.tv_asset_title?.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The new state is the opposite of the stored preference, not of the current view
            // state, and the stored value changes only after infoSetting succeeds.
            val status = if (UserInfo.getInstance().userBean?.props?.info?.get("assetEyes") == "close") "open" else "close"
            headerHolder?.tv_asset_title?.isSelected = status == "open"
            // The view is updated right away so balances mask or unmask at once, while the server
            // save runs in the background.
            refreshBalance()
            infoSetting(status)
        }
        initDatePicker()
        refreshExpireStatus()
        findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, BalanceRemindActivity::class.java))
        }
        headerHolder!!.ll_coin_in.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, DepositActivity::class.java))
        }
        headerHolder!!.ll_coin_out.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, CoinOutActivity::class.java))
        }
        headerHolder!!.ll_transfer.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, TransferActivity::class.java))
        }
        headerHolder!!.tv_date_filter.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            datePicker?.show()
        }
        headerHolder!!.iv_assets_detail.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this, AssetsDetailActivity::class.java))
        }
        findViewById<ImageView>(R.id.iv_return).setOnClickListener { finish() }
        // Pull-to-refresh reloads the first page and the balances without a blocking dialog;
        // load-more below fetches only the next transfer page.
        recycler_view.setOnRefreshListener {
            offset = 0
            transfer(false)
            account(false)
        }
        recycler_view.setOnLoadMoreListener {
            // If this page request fails, transfer's onError steps offset back so the next
            // load-more asks for the same page again.
            offset += limit
            transfer(false)
        }
        headerHolder!!.ll_rp_title.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.rp_tips))
                .setPositiveButton(resources.getString(R.string.i_know), null)
                .show()
        }
        headerHolder!!.tv_more.setOnClickListener {
            // The non-null assertion assumes a signed-in user on this screen; the link does
            // nothing while membership is still valid.
            val user = UserInfo.getInstance().userBean!!
            if (!user.isMembershipValid) {
                ExpiredDialog(this) {
                    val fee = SystemCenter.getInstance().activeFee
                    // With no fee cached yet, the fee is fetched from config before the balance
                    // check; otherwise the cached fee is reused and only the balance is queried.
                    // Both paths pass true, so the user goes straight to activation or deposit
                    // without a second prompt.
                    if (fee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee(true)
                    } else {
                        checkBalanceForActivate(true)
                    }
                }.show()
            }
        }
        headerHolder!!.iv_expire_close.setOnClickListener {
            headerHolder?.layout_expire_notify?.visibility = View.GONE
            val userId = UserInfo.getInstance().userBean?.id ?: ""
            // The close time is stored per user so that refreshExpireStatus keeps the banner
            // hidden for the rest of the same day.
            SPUtils.getInstance(userId).put("sp_expire_close_time", System.currentTimeMillis())
            RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_assets
    }

    override fun onResume() {
        super.onResume()
        // Balances and the first transfer page are reloaded every time the screen returns, so
        // changes made in the deposit, withdraw or transfer screens show up.
        account(true)
        offset = 0
        transfer(true)
    }

    /**
     * 刷新会员到期提示条（今天关闭过则隐藏，已到期时显示续费入口）
     */
    private fun refreshExpireStatus() {
        // 今天关闭过，不显示
        val userId = UserInfo.getInstance().userBean?.id ?: ""
        // A value of 0 means the banner was never closed, so the check goes on to the membership
        // state.
        val closeTime = SPUtils.getInstance(userId).getLong("sp_expire_close_time")
        if (closeTime != 0L && TimeUtil.isToday(closeTime)) {
            headerHolder?.layout_expire_notify?.visibility = View.GONE
            return
        }
        val user = UserInfo.getInstance().userBean
        if (user != null && user.isMembershipExpired) {
            headerHolder?.layout_expire_notify?.visibility = View.VISIBLE
            headerHolder?.tv_more?.text = getString(R.string.renew_now) + " >"
        } else {
            headerHolder?.layout_expire_notify?.visibility = View.GONE
        }
    }

    // 日期选择器
    private fun initDatePicker() {
        // Despite the name, this holds seven day labels: index 0 is today and index i is i days
        // earlier.
        val yearList: MutableList<String> = ArrayList()
        // This calendar is captured once at init and set to local midnight; the label list and the
        // pick callback both measure from it, so an index maps back to the same day it showed.
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        for (i in 0..6) {
            // Example: with i = 3 this subtracts 259,200,000 ms, which formats as the date three
            // days before today.
            yearList.add(sdf.format(calendar.timeInMillis - i * 24 * 60 * 60 * 1000))
        }
        datePicker = AppUtil.setPicketStyle(this, OptionsPickerBuilder(
            this
        ) { index: Int, _: Int, _: Int, _: View? ->
            val mills = calendar.timeInMillis - index * 24 * 60 * 60 * 1000
            headerHolder?.tv_date_filter?.text = sdf.format(mills)
            val calendars = Calendar.getInstance()
            calendars.timeInMillis = mills
            calendars[Calendar.HOUR_OF_DAY] = 0
            calendars[Calendar.MINUTE] = 0
            calendars[Calendar.SECOND] = 0
            val calendarm = Calendar.getInstance()
            calendarm.timeInMillis = mills
            calendarm[Calendar.HOUR_OF_DAY] = 23
            calendarm[Calendar.MINUTE] = 59
            calendarm[Calendar.SECOND] = 59
            min = calendars.timeInMillis.toString()
            max = calendarm.timeInMillis.toString()
            // A new date window restarts paging, so the list is rebuilt from the first page.
            offset = 0
            transfer(true)
        }).build()
        datePicker!!.setPicker(yearList)
    }

    // 查询账户信息
    private fun account(isShow: Boolean) {
        if (isShow) showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.getInstance().userBean?.id).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean?>?>() {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(t: List<AccountBean?>?) {
                    // Only USDT and RP entries are read and other assets are ignored; a null or
                    // empty list keeps the previous balances, but the header is still redrawn.
                    if (!t.isNullOrEmpty()) {
                        for (i in t.indices) {
                            if (t[i]!!.asset == "USDT") {
                                usdtBalance = t[i]!!.balance
                            } else if (t[i]!!.asset == "RP") {
                                rpBalance = t[i]!!.balance
                            }
                        }
                    }
                    refreshBalance()
                }
            })
    }

    /**
     * 根据 RP 是否大于 0 以及眼睛开关状态，刷新 USDT / RP 余额及法币估值展示
     */
    @SuppressLint("SetTextI18n")
    private fun refreshBalance() {
        // 显示 RP 标题（仅当 RP 资产大于 0 时显示）
        val rpValue = rpBalance.toDouble()
        // The RP row appears only for a strictly positive balance, so an RP balance of "0" hides
        // it.
        if (rpValue > 0) {
            headerHolder?.ll_rp_title?.visibility = View.VISIBLE
        } else {
            headerHolder?.ll_rp_title?.visibility = View.GONE
        }

        // 眼睛关闭时隐藏余额，否则显示 USDT / RP 余额
        if (headerHolder?.tv_asset_title?.isSelected != true) {
            headerHolder?.tv_balance?.text = "********"
            headerHolder?.tv_balance_rp?.text = "********"
            headerHolder?.tv_cny?.text = "********"
            headerHolder?.tv_cny?.visibility = View.VISIBLE
        } else {
            // USDT 余额
            if (usdtBalance.toDouble() == 0.0) {
                headerHolder?.tv_balance?.text = "0.00"
            } else {
                headerHolder?.tv_balance?.text = OtherUtils.numberFormatLocalMax(usdtBalance, 8, RoundingMode.DOWN, false)
            }
            // RP 余额
            if (rpBalance.toDouble() == 0.0) {
                headerHolder?.tv_balance_rp?.text = "0.00"
            } else {
                headerHolder?.tv_balance_rp?.text = OtherUtils.numberFormatLocalMax(rpBalance, 8, RoundingMode.DOWN, false)
            }
            // 汇率显示基于 USDT
            val exchangeRate = SystemCenter.getInstance().currencyRate
            // The local-currency estimate is computed from USDT only; without a cached rate it is
            // fetched first and the text is filled in asynchronously.
            if (!exchangeRate.isNullOrEmpty()) {
                headerHolder?.tv_cny?.visibility = View.VISIBLE
                headerHolder?.tv_cny?.text = SystemCenter.getInstance().getCurrencyPrice(usdtBalance)
            } else {
                getCurrencyRate(usdtBalance)
            }
        }
    }

    // 获取汇率
    @SuppressLint("SetTextI18n")
    private fun getCurrencyRate(balance: String) {
        val currency = SystemCenter.getInstance().currency
        // With no display currency chosen, no request is made and tv_cny keeps whatever it showed
        // before.
        if (currency.isNullOrEmpty()) return
        HttpManager.getApiService().getCurrencyRate().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // A missing or JSON-null "rates" member is treated as an empty object, so the
                    // lookup below yields a null rate rather than failing.
                    val ratesObj = t["rates"]?.takeUnless { it.isJsonNull }
                    val map: Map<String, Any> = JSONObject.parseObject(ratesObj?.toString() ?: "{}", object : TypeToken<Map<String?, Any?>?>() {}.type)
                    // The raw rates JSON is persisted here, while the rate for the current
                    // currency alone goes into SystemCenter for later refreshBalance calls.
                    SPUtils.getInstance().put("sp_currency_rate", ratesObj?.toString() ?: "{}")
                    SystemCenter.getInstance().currencyRate = map[currency.uppercase(Locale.getDefault())]?.toString()

                    // The eye state is checked again because the user may have toggled it while
                    // the request was in flight.
                    if (headerHolder == null || !headerHolder!!.tv_asset_title.isSelected) {
                        headerHolder?.tv_cny?.text = "******"
                    } else {
                        val exchangeRate = SystemCenter.getInstance().currencyRate
                        if (!exchangeRate.isNullOrEmpty()) {
                            headerHolder?.tv_cny?.visibility = View.VISIBLE
                            headerHolder?.tv_cny?.text = SystemCenter.getInstance().getCurrencyPrice(balance)
                        } else {
                            // The currency key was missing from the rates, so the estimate row is
                            // hidden rather than left showing stale text.
                            headerHolder?.tv_cny?.visibility = View.GONE
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    headerHolder?.tv_cny?.visibility = View.GONE
                }
            })
    }

    /**
     * 查询账户流水 列表
     *
     * @param isShowDialog 是否显示加载框
     */
    private fun transfer(isShowDialog: Boolean) {
        if (isShowDialog) showLoadingDialog()
        // Captures the offset this request was made for, so a response can be matched against the
        // current paging state.
        val requestOffset = offset
        HttpManager.getApiService().transfer(offset, limit, UserInfo.getInstance().userBean?.id, null, "finish", null, null, min, max, null).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<TransferBean>() {
                override fun onSuccess(t: List<TransferBean>?, total: Int) {
                    // Drops stale pages. Example: load-more asks for offset 20, then a refresh
                    // resets offset to 0 before that reply arrives; the offset-20 result is
                    // ignored so it is not appended after page 0.
                    if (requestOffset != offset) return
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // A first-page response replaces the list and clears the no-more flag left
                    // over from an earlier end of list.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList?.addAll(t)
                    }
                    adapter?.setData(mList)
                    // A short page marks the end of the list. Example: with limit 20, a page of 7
                    // rows, or a null page, stops further load-more.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view.setNoMore(true)
                    }
                    recycler_view.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty state lives in the header view, so the list footer is also hidden
                    // to avoid a "no more" footer under the empty message.
                    if (mList.isNullOrEmpty()) {
                        headerHolder?.empty_view?.visibility = View.VISIBLE
                        recycler_view.setFooterVisibility(View.GONE)
                    } else {
                        headerHolder?.empty_view?.visibility = View.GONE
                    }
                }
                override fun onError(e: Throwable) {
                    super.onError(e)
                    // This undoes the load-more increment only when this request is still the
                    // current page. Example: if offset 40 fails, offset returns to 20 and the next
                    // load-more asks for 40 again.
                    if (requestOffset > 0 && requestOffset == offset) offset -= limit
                    recycler_view.refreshComplete(0)
                }
            })
    }

    // 保存资产显隐开关
    private fun infoSetting(status: String) {
        val infoMap = HashMap<String, Any>()
        infoMap["assetEyes"] = status
        // The toggle is disabled until the request ends, so repeated taps cannot queue overlapping
        // saves.
        headerHolder?.tv_asset_title?.isEnabled = false
        MemberHttpManager.getApiService().infoSetting(InfoRequest(infoMap)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                headerHolder?.tv_asset_title?.isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The info map is created if absent, so the preference can be written back
                    // into the cached user and persisted by updateUserInfo.
                    if (UserInfo.getInstance().userBean?.props?.info == null) {
                        UserInfo.getInstance().userBean?.props?.info = HashMap()
                    }
                    UserInfo.getInstance().userBean?.props?.info?.set("assetEyes", status)
                    UserInfo.getInstance().updateUserInfo()
                }
            })
    }

    /**
     * 先拉取激活费用配置，再校验余额是否足够后弹窗
     * @param isActivate true=直接跳转激活/充值，false=先弹窗提示
     */
    private fun checkBalanceForActivateWithFee(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        // The config request and the balance request are chained, so the account query starts only
        // after the fee has been stored.
        apiService.sysConfig("activate_cost")
            .flatMap { t ->
                SystemCenter.getInstance().activeFee =
                    if (t["data"].asString.isNullOrEmpty()) "120" else t["data"].asString
                apiService.account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean?>?>() {
                override fun onSuccess(t: List<AccountBean?>?) {
                    // This local shadows the usdtBalance field, so this check does not change what
                    // the header shows.
                    var usdtBalance = "0"
                    if (t != null) {
                        for (i in t.indices) {
                            if (t[i]!!.asset == "USDT") usdtBalance = t[i]!!.balance
                        }
                    }
                    val activeFee = SystemCenter.getInstance().activeFee.let { if (it.isNullOrEmpty()) "120" else it }
                    // compareTo above -1 means balance >= fee. Example: "120.5" against "120"
                    // gives 1, which is enough; "119.99" gives -1, which is not.
                    val isEnough = BigDecimal(usdtBalance).compareTo(BigDecimal(activeFee)) > -1
                    showActivateRequiredDialog(isActivate, isEnough, activateToIntent)
                }
            })
    }

    /**
     * 用已缓存的激活费用校验余额是否足够后弹窗
     * @param isActivate true=直接跳转激活/充值，false=先弹窗提示
     */
    @SuppressLint("SetTextI18n")
    private fun checkBalanceForActivate(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean?>?>() {
                override fun onSuccess(t: List<AccountBean?>?) {
                    var usdtBalance = "0"
                    if (t != null) {
                        for (i in t.indices) {
                            if (t[i]!!.asset == "USDT") usdtBalance = t[i]!!.balance
                        }
                    }
                    // Uses the fee already cached in SystemCenter, with the same "120" fallback as
                    // the fetching variant.
                    val activeFee = SystemCenter.getInstance().activeFee.let { if (it.isNullOrEmpty()) "120" else it }
                    val isEnough = BigDecimal(usdtBalance).compareTo(BigDecimal(activeFee)) > -1
                    showActivateRequiredDialog(isActivate, isEnough, activateToIntent)
                }
            })
    }

    /**
     * 根据是否直接激活以及余额是否足够，跳转或弹出对应弹窗
     */
    private fun showActivateRequiredDialog(isActivate: Boolean, balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        // When isActivate is true, no dialog is shown: a sufficient balance opens activation and
        // an insufficient one opens deposit with "VERIFY_ACTIVATE", passing activateToIntent along
        // either way.
        if (isActivate) {
            // 直接跳转：余额够去激活，不够去充值
            if (balanceSufficient) {
                ActivateActivity.start(this, activateToIntent)
            } else {
                DepositActivity.start(this, "VERIFY_ACTIVATE", activateToIntent)
            }
        } else {
            // 先弹窗提示，确认后再跳转
            if (balanceSufficient) {
                // When isActivate is false, the user confirms in a dialog first; "later" closes it
                // without navigating.
                NewAlertDialog(this,
                    getString(R.string.action_required),
                    getString(R.string.sufficient_balance_active),
                    getString(R.string.later),
                    getString(R.string.go_activate)
                ) {
                    ActivateActivity.start(this, activateToIntent)
                }.show()
            } else {
                NewAlertDialog(this,
                    getString(R.string.action_required),
                    getString(R.string.insufficient_balance_deposit),
                    getString(R.string.later),
                    getString(R.string.go_deposit)
                ) {
                    DepositActivity.start(this, "VERIFY_ACTIVATE", activateToIntent)
                }.show()
            }
        }
    }

    /**
     * Holds the views of the balance header inflated from header_assets and added to the list as a
     * header. It is an inner class, so its views are reached through the activity's headerHolder
     * field, which init sets before any listener or request can use it.
     */
    inner class HeaderHolder(itemView: View) {
        val ll_coin_in: LinearLayout = itemView.findViewById(R.id.ll_coin_in)
        val ll_coin_out: LinearLayout = itemView.findViewById(R.id.ll_coin_out)
        val ll_transfer: LinearLayout = itemView.findViewById(R.id.ll_transfer)
        val tv_asset_title: TextView = itemView.findViewById(R.id.tv_asset_title)
        val tv_balance: AppCompatTextView = itemView.findViewById(R.id.tv_balance)
        val tv_balance_rp: TextView = itemView.findViewById(R.id.tv_balance_rp)
        val ll_rp_title: LinearLayout = itemView.findViewById(R.id.ll_rp_title)
        val tv_cny: TextView = itemView.findViewById(R.id.tv_cny)
        val tv_date_filter: TextView = itemView.findViewById(R.id.tv_date_filter)
        val iv_assets_detail: ImageView = itemView.findViewById(R.id.iv_assets_detail)
        val empty_view: EmptyView = itemView.findViewById(R.id.empty_view)
        val tv_more: TextView = itemView.findViewById(R.id.tv_more)
        val iv_expire_close: ImageView = itemView.findViewById(R.id.iv_expire_close)
        val layout_expire_notify: LinearLayout = itemView.findViewById(R.id.layout_expire_notify)
    }
}

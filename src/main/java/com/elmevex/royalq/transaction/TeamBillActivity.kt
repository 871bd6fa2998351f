/*
 * Shows the signed-in member's team and invite earnings as a paged list of daily income rows, with
 * today's and total profit summed for the chosen filter above the list. A radio group picks the
 * filter, and teamDay() sends it to the server as a billTypes string plus a second code. teamDay()
 * fills mList, todayProfit and totalProfit, and refreshTodayProfit() then draws them, masked or in
 * plain numbers. A toggle on today's profit flips between hidden and shown, and infoSetting()
 * saves that choice to the member's settings. Tapping a row or the today summary opens
 * TeamBillDetailActivity with the same billTypes and the current totals.
 */
package com.elmevex.royalq.transaction

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.fastjson.JSONObject
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.DayIncomeBean
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.module.TeamIncomeCountBean
import com.elmevex.royalq.transaction.adapter.BillCountAdapter
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_team_bill.*
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class TeamBillActivity : BaseSwipeActivity() {

    /**
     * Rows gathered across all loaded pages. The list is made on the first successful response and
     * cleared whenever a response arrives for offset 0.
     */
    private var mList: MutableList<DayIncomeBean>? = null
    /**
     * Paging offset sent with each request. It is reset to 0 on start, on refresh and on a filter
     * change, moved forward by limit on load-more, and moved back by limit when a load-more fails.
     */
    private var offset = 0
    private var limit = 20 // 每次加载20条数据，按需修改
    private var adapter: BillCountAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_team_bill
    }

    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null

    /**
     * Both summary values are set only by a response for the first page, then read by
     * refreshTodayProfit() and passed on to the detail screen. They stay decimal strings so
     * BigDecimal can add them without loss.
     */
    var todayProfit:String="0"
    var totalProfit:String="0"

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        recycler_view.layoutManager = LinearLayoutManager(this)

        adapter = BillCountAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter!!)
        recycler_view.adapter = mLRecyclerViewAdapter

        // A row older than seven days is refused with a toast. Take today as midnight T: the
        // cutoff is T − 604,800,000 ms, so a row stamped exactly seven days back is refused, while
        // one stamped six days back opens the detail screen.
        adapter!!.setOnItemClickListener(object : BillCountAdapter.OnItemClickListener {
            override fun onItemClick(timestamp: Long, profit: String) {
                val cTime = System.currentTimeMillis()
                val formatter = SimpleDateFormat("yyyy/MM/dd")
                formatter.timeZone = TimeZone.getTimeZone("GMT+08:00")
                val currentDate = formatter.format(cTime)
                // The date is formatted in GMT+08:00, and a second formatter in the device's
                // default time zone turns it back into millis.
                val today = SimpleDateFormat("yyyy/MM/dd").parse(currentDate)
                // 只能查询最近7天的明细
                if (null != today && timestamp <= today.time - 1000 * 60 * 60 * 24 * 7) {
                    this@TeamBillActivity.showToast(getString(R.string.history_query_limit))
                    return
                }
                // This mapping is the same as the one in teamDay(), so the detail screen asks for
                // the same bill types as the list. The last branch is taken when none of the three
                // radio buttons is checked.
                val billTypes = if (rb_team.isChecked) {
                    "team,pj,global"
                } else if (rb_team_invite.isChecked) {
                    "team_invite"
                } else if (rb_invite.isChecked) {
                    "invite,invite_pj,activate_global"
                } else {
                    "invite,invite_pj,activate_global,team_invite,team,pj,global"
                }
                TeamBillDetailActivity.start(this@TeamBillActivity, billTypes, timestamp, profit, totalProfit)
            }

        })
        // Opens today's details with todayProfit. isFastClick() drops a second tap that comes
        // right after the first, so two screens are not started.
        ll_today.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            val billTypes = if (rb_team.isChecked) {
                "team,pj,global"
            } else if (rb_team_invite.isChecked) {
                "team_invite"
            } else if (rb_invite.isChecked) {
                "invite,invite_pj,activate_global"
            } else {
                "invite,invite_pj,activate_global,team_invite,team,pj,global"
            }
            val cTime = System.currentTimeMillis()
            val formatter = SimpleDateFormat("yyyy/MM/dd")
            formatter.timeZone = TimeZone.getTimeZone("GMT+08:00")
            val currentDate = formatter.format(cTime)
            // If parsing fails this is null, and that null is what gets passed to the detail
            // screen.
            val today = SimpleDateFormat("yyyy/MM/dd").parse(currentDate)?.time
            TeamBillDetailActivity.start(this@TeamBillActivity, billTypes, today, todayProfit, totalProfit)
        }

        // Putting offset back to 0 makes onSuccess clear the list and reset the no-more state. No
        // dialog is shown because the pull indicator is already visible.
        recycler_view.setOnRefreshListener { //设置下拉刷新监听
            offset = 0
            teamDay(false)
        }
        // The offset is moved forward before the request; onError moves it back if the load fails.
        recycler_view.setOnLoadMoreListener { //加载更多监听
            offset += limit
            teamDay(false)
        }
        // Old rows are cleared at once so rows from the previous filter are not shown while the
        // new first page loads behind a dialog.
        rg_filter.setOnCheckedChangeListener { group, checkedId ->
            mList?.clear()
            adapter?.setData(mList)
            mLRecyclerViewAdapter?.notifyDataSetChanged()
            offset = 0
            teamDay(true)
        }

        // Selected means the amounts are shown. Any stored value other than "close", null
        // included, counts as shown.
        tv_today_profit.isSelected = UserInfo.getInstance().userBean?.props?.info?.get("rewardEyes")!="close"
        tv_today_profit.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The view flips and redraws right away, before the server answers; the stored user
            // info changes only after infoSetting() succeeds.
            val e = UserInfo.getInstance().userBean?.props?.info?.get("rewardEyes")
            val eyes=if (e=="close") "open" else "close"
            tv_today_profit.isSelected = eyes=="open"
            refreshTodayProfit()
            infoSetting(eyes)
        }


        // First load of the first page, with a loading dialog.
        offset = 0
        teamDay(true)

    }

    /**
     * Asks for one page of daily income for the checked filter, using limit and offset, then
     * merges the rows into mList. When offset is 0 it also works out the summary profits.
     */
    private fun teamDay(isShow: Boolean) {
        if (isShow) {
            showLoadingDialog()
        }
        val billTypes = if (rb_team.isChecked) {
            "team,pj,global"
        } else if (rb_team_invite.isChecked) {
            "team_invite"
        } else if (rb_invite.isChecked) {
            "invite,invite_pj,activate_global"
        } else {
            "invite,invite_pj,activate_global,team_invite,team,pj,global"
        }
        // This is a second code sent with billTypes. "1" goes with the combined filter that
        // billTypes also falls back to.
        val tag = if (rb_invite.isChecked) {
            "2"
        } else if (rb_team_invite.isChecked) {
            "3"
        } else if (rb_team.isChecked) {
            "4"
        } else {
            "1"
        }
        // The request runs on the io scheduler and its result comes back on the main thread.
        // bindToLifecycle drops the result if the activity goes away. doFinally closes the dialog
        // after both success and error.
        HttpManager.getApiService().teamDay(billTypes, tag, limit, offset).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }.subscribe(object :
                ResponseObserver<TeamIncomeCountBean>() {
                override fun onSuccess(data: TeamIncomeCountBean?) {
                    if (mList == null) {
                        mList = mutableListOf()
                    }
                    // A first-page response replaces the list instead of adding to it, and lets
                    // load-more work again.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view.setNoMore(false)
                    }
                    val orderInfoList = data?.list
                    if (!orderInfoList.isNullOrEmpty()) {
                        mList!!.addAll(orderInfoList!!)
                    }
                    adapter?.setData(mList)
                    // A short page marks the end of the data. With limit 20, a page of 12 rows
                    // sets no-more, while a full 20 keeps load-more on.
                    val dataSize = data?.list?.size ?: 0
                    // 每页加载的数量可按需求修改，若每次都加载20条，数据不满20条即为后面没有数据了
                    if (dataSize < limit) {
                        recycler_view.setNoMore(true)
                    }
                    // 加载完成
                    recycler_view.refreshComplete(offset, dataSize)
                    // 更新数据, 此处是刷新全部
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty view and the footer switch on what the whole gathered list holds,
                    // not only the latest page.
                    if (mList.isNullOrEmpty()) {
                        empty_view.visibility = View.VISIBLE
                        recycler_view.setFooterVisibility(View.GONE)
                    } else {
                        empty_view.visibility = View.GONE
                        recycler_view.setFooterVisibility(View.VISIBLE)
                    }

                    // Summary figures are read only from the first-page response; later pages
                    // leave todayProfit and totalProfit unchanged.
                    if (offset == 0) {
                        val orderCount = data?.data

                        // Null and empty values become "0" so the BigDecimal sums below always get
                        // a number. For example, invite "1.5", team invite "" and team "2.25" add
                        // up to "3.75".
                        var todayInviteProfit = orderCount?.inviteTodayProfit ?: run {
                            "0"
                        }
                        todayInviteProfit =
                            if (todayInviteProfit.isNullOrEmpty()) "0" else todayInviteProfit
                        var totalInviteProfit = orderCount?.inviteProfit ?: run {
                            "0"
                        }
                        totalInviteProfit =
                            if (totalInviteProfit.isNullOrEmpty()) "0" else totalInviteProfit
                        val todayTeamInviteProfit = orderCount?.teamInviteTodayProfit.let {
                            if (it.isNullOrEmpty()) "0" else it
                        }
                        val totalTeamInviteProfit = orderCount?.teamInviteIProfit.let {
                            if (it.isNullOrEmpty()) "0" else it
                        }
                        val todayTeamProfit = orderCount?.teamTodayProfit.let {
                            if (it.isNullOrEmpty()) "0" else it
                        }
                        val totalTeamProfit = orderCount?.teamProfit.let {
                            if (it.isNullOrEmpty()) "0" else it
                        }

                        // The three single filters take their own figure; the fallback branch adds
                        // all three parts.
                        todayProfit =if (rb_team.isChecked) {
                            todayTeamProfit
                        }else if (rb_team_invite.isChecked) {
                            todayTeamInviteProfit
                        }else if (rb_invite.isChecked) {
                            todayInviteProfit
                        }else{
                            BigDecimal(todayInviteProfit).add(
                                BigDecimal(todayTeamInviteProfit)
                            ).add(
                                BigDecimal(todayTeamProfit)
                            ).toPlainString()
                        }
                        totalProfit =if (rb_team.isChecked) {
                            totalTeamProfit
                        }else if (rb_team_invite.isChecked) {
                            totalTeamInviteProfit
                        }else if (rb_invite.isChecked) {
                            totalInviteProfit
                        }else{
                            BigDecimal(totalInviteProfit).add(
                                BigDecimal(totalTeamInviteProfit)
                            ).add(
                                BigDecimal(totalTeamProfit)
                            ).toPlainString()
                        }

                        refreshTodayProfit()

                    }
                }

                // refreshComplete(0) ends the pull or load-more indicator after a failure.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    // The request for that offset failed, and no rows were added for it.
                    recycler_view.refreshComplete(0)
                    // A failed load-more steps the offset back so the same page is asked for again.
                    if (offset > 0) {
                        offset -= limit
                    }
                }
            })
    }

    /**
     * When not selected, every amount is masked with asterisks. When selected, the profits are
     * formatted, and the converted-currency lines use the cached rate or start a fetch if no rate
     * is cached.
     */
    private fun refreshTodayProfit() {
        if (!tv_today_profit.isSelected) {
            tv_today_profit.text = "********"
            tv_total_profit.text = "********"
            tv_today_cny.text = "********"
            tv_total_cny.text = "********"
            tv_today_cny.visibility = View.VISIBLE
            tv_total_cny.visibility = View.VISIBLE
        } else {
            tv_today_profit.text = OtherUtils.numberFormatLocalMax(todayProfit, OtherUtils.getMaxScale(todayProfit))
            tv_total_profit.text = OtherUtils.numberFormatLocalMax(totalProfit, OtherUtils.getMaxScale(totalProfit))
            val currencyRate = SystemCenter.getInstance().currencyRate
            if (!currencyRate.isNullOrEmpty()) {
                tv_today_cny.visibility = View.VISIBLE
                tv_total_cny.visibility = View.VISIBLE
                tv_today_cny.text = SystemCenter.getInstance().getCurrencyPrice(todayProfit)
                tv_total_cny.text = SystemCenter.getInstance().getCurrencyPrice(totalProfit)
            } else {
                // The currency lines keep whatever they showed before until getCurrencyRate()
                // answers.
                getCurrencyRate()
            }
        }
    }

    /**
     * Does nothing when no currency is set. Otherwise it fetches the rate table, caches it, and
     * redraws only the converted-currency lines.
     */
    private fun getCurrencyRate() {
        val currency = SystemCenter.getInstance().currency
        if (currency.isNullOrEmpty()) {
            return
        }
        HttpManager.getApiService().getCurrencyRate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(res: JsonObject) {
                    // A missing or JSON-null "rates" becomes "{}", which gives an empty map and,
                    // further down, a null rate.
                    val ratesMap: Map<String, Any> = JSONObject.parseObject(res.get("rates")?.takeUnless { it.isJsonNull }?.toString() ?: "{}",
                        object : TypeToken<Map<String, Any>>() {}.type)
                    // The raw rates JSON is also kept in shared preferences under
                    // "sp_currency_rate".
                    SPUtils.getInstance().put("sp_currency_rate", res.get("rates")?.takeUnless { it.isJsonNull }?.toString() ?: "{}")
                    // The lookup key is the upper-cased currency code, so "usd" looks up "USD". A
                    // code not in the table leaves the rate null.
                    SystemCenter.getInstance().currencyRate = ratesMap[currency.uppercase(Locale.getDefault())]?.toString()

                    // isSelected is checked again because the user may have flipped the toggle
                    // while the request was running.
                    if (!tv_today_profit.isSelected) {
                        tv_today_cny.text = "********"
                        tv_total_cny.text = "********"
                    } else {
                        val currencyRate = SystemCenter.getInstance().currencyRate
                        if (!currencyRate.isNullOrEmpty()) {
                            tv_today_cny.visibility = View.VISIBLE
                            tv_total_cny.visibility = View.VISIBLE
                            tv_today_cny.text = SystemCenter.getInstance().getCurrencyPrice(todayProfit)
                            tv_total_cny.text = SystemCenter.getInstance().getCurrencyPrice(totalProfit)
                        } else {
                            // There is no rate for this currency, so the converted lines are
                            // hidden instead of left blank.
                            tv_today_cny.visibility = View.GONE
                            tv_total_cny.visibility = View.GONE
                        }
                    }
                }

                override fun onError(e: Throwable) {

                    // On failure the converted-currency lines are hidden, and the profit lines
                    // stay as they were.
                    tv_today_cny.visibility = View.GONE
                    tv_total_cny.visibility = View.GONE
                }
            })
    }

    /**
     * Saves the show/hide choice as "rewardEyes". The toggle is disabled while the request runs,
     * so taps cannot send overlapping requests, and doFinally enables it again.
     */
    private fun infoSetting(eyes: String) {
        val params = HashMap<String, Any?>()
        params["rewardEyes"] = eyes
        tv_today_profit.isEnabled = false
        MemberHttpManager.getApiService().infoSetting(InfoRequest(params)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog()
                tv_today_profit.isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    // The info map may be missing, so an empty one is made before the new value is
                    // written; updateUserInfo() then stores the changed user.
                    if (UserInfo.getInstance().userBean?.props?.info == null) {
                        UserInfo.getInstance().userBean?.props?.info = HashMap()
                    }
                    UserInfo.getInstance().userBean?.props?.info?.put("rewardEyes", eyes)
                    UserInfo.getInstance().updateUserInfo()
                }
            })

    }
}

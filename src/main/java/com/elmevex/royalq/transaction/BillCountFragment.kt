/*
 * Shows the user's income as a paged list with one row per day, and lets them open a day's detail
 * or start setup when the list is empty. init builds the list's adapters and listeners and loads
 * the first page. Refresh and load-more only change offset and then call countDay, whose observer
 * merges each page into mList and switches between the list and the empty view. The first page
 * also carries today's and total profit, which go to the hosting BillActivity and are kept for the
 * detail screen. setInviteCode stores the invite values that a later tap passes to
 * BillDetailActivity.
 */
package com.elmevex.royalq.transaction

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.home.RequiredCompleteActivity
import com.elmevex.royalq.home.RequiredLoadingActivity
import com.elmevex.royalq.module.DayIncomeBean
import com.elmevex.royalq.module.DayIncomeCountBean
import com.elmevex.royalq.transaction.adapter.BillCountAdapter
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.TimeZone

class BillCountFragment : BaseFragment() {
    /**
     * Holds every row loaded so far across pages; onSuccess creates it on the first response and
     * clears it whenever offset is 0.
     */
    private var mList: MutableList<DayIncomeBean>? = null

    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var adapter: BillCountAdapter? = null

    private var totalProfit: String? = null
    private var todayProfit: String? = null
    private var inviteHost: String? = null
    private var inviteCode: String? = null
    /**
     * Index of the first record in the next request. It goes up by limit on each load-more, so two
     * load-mores give offset 40.
     */
    private var offset = 0
    private var limit = 20

    override fun getLayoutId(): Int {
        return R.layout.fragment_bill_count;
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(requireContext())
            val billCountAdapter = BillCountAdapter(requireContext())
            this@BillCountFragment.adapter = billCountAdapter
            // The wrapping adapter is the one set on the view, so onSuccess calls
            // notifyDataSetChanged on it after giving the inner adapter new data.
            mLRecyclerViewAdapter = LRecyclerViewAdapter(billCountAdapter)
            this.adapter = mLRecyclerViewAdapter
        }

        adapter!!.setOnItemClickListener(object : BillCountAdapter.OnItemClickListener {
            override fun onItemClick(day: Long, profit: String) {
                // 比较需要查询日期和当前时间，判断是否能够查询
                val date = SimpleDateFormat("yyyy/MM/dd").apply {
                    timeZone = TimeZone.getTimeZone("GMT+08:00")
                }.format(System.currentTimeMillis())
                val todayStart = SimpleDateFormat("yyyy/MM/dd").parse(date)?.time
                // The offset 7*24*60*60*1000 is 604,800,000 ms, which fits in an Int. Any day at
                // or before that cutoff only shows a toast. If parsing returns null, the check is
                // skipped and the detail screen opens.
                if (todayStart != null && day <= todayStart - 7 * 24 * 60 * 60 * 1000) {
                    requireContext().showToast(getString(R.string.history_query_limit))
                } else {
                    BillDetailActivity.start(
                        requireContext(),
                        day,
                        profit,
                        totalProfit,
                        inviteHost,
                        inviteCode
                    )
                }
            }
        })

        requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
            .setOnRefreshListener {
                // Pull-to-refresh starts again from the first page without the loading dialog.
                offset = 0
                countDay(false)
            }

        requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
            .setOnLoadMoreListener {
                // offset moves forward before the request is sent; onError moves it back if the
                // request fails.
                offset += limit
                countDay(false)
            }
        requireView().findViewById<TextView>(R.id.tv_get_started)
            .setOnClickListener {
                // Repeated taps that isFastClick reports are ignored.
                if (OtherUtils.isFastClick()) {
                    return@setOnClickListener
                }
                // Only a user with a valid membership and a connected exchange goes straight to
                // RequiredCompleteActivity. Everyone else first passes through
                // RequiredLoadingActivity, which is given the same target intent.
                if (UserInfo.getInstance().userBean?.isMembershipValid() == true && UserInfo.getInstance().isExchangeConnect()) {
                    startActivity(
                        Intent(
                            requireContext(),
                            RequiredCompleteActivity::class.java
                        )
                    )
                } else {
                    RequiredLoadingActivity.start(
                        requireContext(),
                        Intent(
                            requireContext(),
                            RequiredCompleteActivity::class.java
                        )
                    )
                }
            }

        offset = 0
        countDay(true)
    }

    fun setInviteCode(inviteHost: String?, inviteCode: String?) {
        this.inviteHost = inviteHost
        this.inviteCode = inviteCode
    }

    private fun countDay(isShowLoading: Boolean) {
        if (isShowLoading) {
            showLoadingDialog()
        }
        // The request runs on the io scheduler and its result is delivered on the main thread,
        // bound to the fragment lifecycle. doFinally dismisses the dialog after both success and
        // error, even when no dialog was shown.
        HttpManager.getApiService().countDay(limit, offset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<DayIncomeCountBean?>() {
                override fun onSuccess(t: DayIncomeCountBean?) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // The first page replaces the list and turns load-more back on.
                    if (offset == 0) {
                        mList?.clear()
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
                            .setNoMore(false)
                    }
                    if (!t?.list.isNullOrEmpty()) {
                        mList?.addAll(t?.list!!)
                    }
                    adapter?.setData(mList)
                    val size = t?.list?.size ?: 0
                    // A page shorter than limit is treated as the last one. For example, 13 rows
                    // with limit 20 sets no-more.
                    if (size < limit) {
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
                            .setNoMore(true)
                    }
                    requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
                        .refreshComplete(offset, size)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty state depends on the merged list, not on this page, so an empty
                    // later page keeps the earlier rows visible.
                    if (mList.isNullOrEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.empty_view)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<TextView>(R.id.tv_get_started)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
                            .setFooterVisibility(View.GONE)
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.empty_view)
                            .setVisibility(View.GONE)
                        requireView().findViewById<TextView>(R.id.tv_get_started)
                            .setVisibility(View.GONE)
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
                            .setFooterVisibility(View.VISIBLE)
                    }
                    // Summary values are read only from the first page, and blank values become
                    // "0". The cast requires the host activity to be BillActivity.
                    if (offset == 0) {
                        todayProfit =
                            if (t?.data?.today.isNullOrEmpty()) "0" else t!!.data!!.today
                        totalProfit =
                            if (t?.data?.total.isNullOrEmpty()) "0" else t!!.data!!.total
                        (activity as BillActivity).refreshTodayProfit(
                            todayProfit!!,
                            totalProfit!!
                        )
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // offset is moved back only if a load-more had raised it, so a failed load at
                    // offset 40 returns to 20 while a failed first page stays at 0.
                    if (offset >= limit) {
                        offset -= limit
                    }
                    requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
                        .refreshComplete(0)
                }
            })
    }
}

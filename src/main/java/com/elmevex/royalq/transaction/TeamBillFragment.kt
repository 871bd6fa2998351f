/*
 * Loads a paged list of "finish" transfer records of one type for the current user, optionally
 * limited to one day, into a refreshable, load-more list. newInstance stores the type and time in
 * arguments, and init reads them, wraps TeamBillAdapter in an LRecyclerViewAdapter and starts the
 * first request. Every load goes through transfer, which sends the shared offset and limit:
 * refresh resets offset to 0, load more advances it by limit, and a failed request steps it back.
 * Rows from each page accumulate in mList, which is cleared whenever offset is 0.
 */
package com.elmevex.royalq.transaction

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.module.TransferBean
import com.elmevex.royalq.transaction.adapter.TeamBillAdapter
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class TeamBillFragment : BaseFragment() {

    companion object {
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_TIME = "extra_time"

        fun newInstance(type: String, timestamp: Long?): TeamBillFragment {
            val fragment = TeamBillFragment()
            val bean = Bundle().apply {
                putString(EXTRA_TYPE, type)
                // Bundle.putLong needs a non-null value, so a missing time is stored as -1L, which
                // transfer reads as "no day filter".
                putLong(EXTRA_TIME, timestamp ?: -1L)
            }
            fragment.arguments = bean
            return fragment
        }
    }

    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    private var type: String? = null
    private var timestamp: Long? = null
    /**
     * offset counts records, not pages: the third page is requested with offset 40 and limit 20.
     */
    private var limit = 20
    private var offset = 0

    private var adapter: TeamBillAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        type = arguments?.getString(EXTRA_TYPE)
        // getLong falls back to -1L, so timestamp is null only when the fragment has no arguments.
        timestamp = arguments?.getLong(EXTRA_TIME, -1L)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        adapter = TeamBillAdapter(requireContext())
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setOnRefreshListener {
            offset = 0
            transfer(false)
        }

        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            // Advanced before the request is sent, and onError rolls it back if the request fails.
            offset += limit
            transfer(false)
        }
        offset = 0
        // Only this first load shows the loading dialog; refresh and load more pass false.
        transfer(true)
    }

    /**
     * Holds every page loaded so far and is created lazily on the first successful response.
     */
    private var mList: MutableList<TransferBean>? = null
    private fun transfer(showLoading: Boolean) {
        var dateStart: String? = null
        var dateEnd: String? = null
        if (showLoading) {
            showLoadingDialog()
        }
        // Restrict the query to the whole selected day in GMT+8
        if (timestamp != null && timestamp != -1L) {
            // Two calendars mark the first second (00:00:00) and last second (23:59:59) of the
            // selected day, sent as epoch-millisecond strings. Without a time, both bounds stay
            // null.
            val factory1 = Calendar.getInstance().apply {
                setTimeInMillis(timestamp!!)
                timeZone = TimeZone.getTimeZone("GMT+08:00")
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
            }
            val factory2 = Calendar.getInstance().apply {
                setTimeInMillis(timestamp!!)
                timeZone = TimeZone.getTimeZone("GMT+08:00")
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
            }
            dateStart = factory1.timeInMillis.toString()
            dateEnd = factory2.timeInMillis.toString()
        }
        val observable = HttpManager.getApiService().transfer(
            offset,
            limit,
            UserInfo.getInstance().userBean?.id,
            type,
            "finish",
            null,
            null,
            dateStart,
            dateEnd
        )
        // The request runs on the io scheduler and its result is delivered on the main thread.
        // doFinally runs on success, error or disposal, so the dialog is dismissed however the
        // request ends.
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<TransferBean>() {
                override fun onSuccess(t: MutableList<TransferBean>?, total: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // Offset 0 means a first load or refresh, so old rows are dropped and
                    // setNoMore(false) allows load more again.
                    if (offset == 0) {
                        mList!!.clear()
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }
                    if (t != null && t.isNotEmpty()) {
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)

                    // A short page is taken as the last one: 13 rows with limit 20 sets no-more. A
                    // final page of exactly 20 rows allows one more request, which returns 0 rows
                    // and then sets it.
                    if ((t?.size ?: 0) < limit) {
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                    }
                    requireView().findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // With no rows at all, the empty view replaces the list footer.
                    if (mList == null || mList!!.isEmpty()) {
                        requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setFooterVisibility(View.GONE)
                    } else {
                        requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setFooterVisibility(View.VISIBLE)
                    }
                }
                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Undoes the load-more step so a retry asks for the same page, for example 40
                    // back to 20. The check keeps a failed refresh at 0 instead of going negative.
                    if (offset >= limit) {
                        offset -= limit
                    }
                    requireView().findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(0)
                }
            })
    }

    override fun getLayoutId(): Int = R.layout.fragment_team_bill
}

/*
 * Shows the current user's transfer records as a paged list, with pull-to-refresh and load-more.
 * init sets up the list and its two listeners. Each listener adjusts offset and then calls
 * transfer, which fetches one page of size limit starting at offset. On success, transfer merges
 * that page into mList. On failure, it undoes the offset step. Both results end in
 * refreshRecycler, which stops the refresh spinner and switches between the empty view and the
 * list depending on whether mList holds anything.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.coin.adapter.RechargeDetailAdapter
import com.elmevex.royalq.module.TransferBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DepositDetailFragment : BaseFragment() {

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        adapter = RechargeDetailAdapter(requireContext())
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter!!)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setPullRefreshEnabled(false)
        // The style value is passed to LxRecyclerView as it stands.
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setLoadingMoreProgressStyle(22)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            // Load-more asks for the next page, so an offset of 0 becomes 20 and the request
            // covers records 20 to 39; onError moves it back if that request fails.
            offset += limit
            transfer(false)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            // Resetting to 0 makes onSuccess clear the old rows and re-enable load-more instead of
            // appending.
            offset = 0
            transfer(false)
        }
        // Only this first load passes true, so only it shows the loading dialog; the listeners
        // rely on their own progress indicators.
        transfer(true)
    }

    /**
     * Index of the first record in the next request, shared between the listeners and both result
     * callbacks.
     */
    private var offset = 0
    private var limit = 20
    /**
     * Created on the first successful response and then grows page by page; while it is still
     * null, refreshRecycler shows the empty view.
     */
    private var mList: MutableList<TransferBean>? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var adapter: RechargeDetailAdapter? = null

    private fun transfer(posts: Boolean) {
        // doFinally dismisses the dialog whether or not it was shown here, and on both success and
        // error.
        if (posts) showLoadingDialog()
        HttpManager.apiService.transfer_dw(offset, limit,
            UserInfo.getInstance().userBean?.id, "d,admind","finish","account")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<TransferBean>() {
                override fun onSuccess(t: List<TransferBean>?, total: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // An offset of 0 means a first load or a refresh, so earlier pages are dropped
                    // rather than repeated.
                    if (offset == 0) {
                        mList!!.clear()
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }
                    if (t.isNullOrEmpty().not()) mList!!.addAll(t!!)
                    adapter?.setData(mList)
                    requireView().findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(limit, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // A page shorter than limit is taken as the end; for example, 13 rows with a
                    // limit of 20 turns load-more off.
                    if ((t?.size ?: 0) < limit) {
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                    }
                    refreshRecycler()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Steps back over the failed page so the next load-more asks for the same
                    // range again; the guard keeps an offset of 0 from going negative.
                    if (offset >= limit) {
                        offset -= limit
                    }
                    requireView().findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(limit, 0)
                    refreshRecycler()
                }
            })
    }

    private fun refreshRecycler() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        if (mList.isNullOrEmpty()) {
            requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<LxRecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<LxRecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_assets_detail
    }
}

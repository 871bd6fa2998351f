/*
 * Shows the current user's withdrawal records as a paged list, loaded 20 rows at a time from
 * HttpManager.apiService.transfer_dw. init wires up the list, its load-more hook and the
 * swipe-to-refresh layout, then runs the first load with a loading dialog. Each load reads the
 * shared offset and limit fields. A success merges the page into mList and hands it to the
 * adapter, and both success and error end in refreshRecycler, which stops the refresh spinner and
 * picks between the list and the empty view. Load-more must advance offset before calling
 * transfer, and refresh must reset it to 0, because onSuccess decides between replacing and
 * appending from offset alone.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.coin.adapter.WithdrawDetailAdapter
import com.elmevex.royalq.module.TransferBean
import com.elmevex.royalq.widget.EmptyView

import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WithdrawDetailFragment : BaseFragment() {
    /**
     * Index of the first row to ask for. A value of 0 means the next result replaces the list; any
     * other value means it is appended.
     */
    private var offset = 0
    private var limit = 20
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    /**
     * Holds every row loaded so far. It is created on the first success and handed to the adapter
     * as the same list each time.
     */
    private var mList: MutableList<TransferBean>? = null
    private var adapter: WithdrawDetailAdapter? = null
    override fun getLayoutId(): Int = R.layout.fragment_assets_detail

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(requireContext())
        adapter = WithdrawDetailAdapter(requireContext())
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)

        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setPullRefreshEnabled(false)//禁用下拉刷新功能
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setLoadingMoreProgressStyle(22)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            // Moves to the next page before loading; for example, offset 20 becomes 40 with a
            // limit of 20.
            offset += limit
            transfer(false)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            offset = 0
            transfer(false)
        }
        transfer(true)
    }

    private fun transfer(isShowDialog: Boolean) {
        if (isShowDialog) {
            showLoadingDialog()
        }
        // Fetches on the io scheduler, delivers on the main thread and ties the subscription to
        // the fragment's lifecycle. doFinally closes the dialog after either success or error.
        HttpManager.apiService.transfer_dw(offset, limit, UserInfo.getInstance().userBean?.id, "w")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<TransferBean>() {
                override fun onSuccess(t: MutableList<TransferBean>?, totalCount: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    if (offset == 0) {
                        mList!!.clear()
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)//重置上拉加载更多的状态
                    }
                    if (!(t.isNullOrEmpty())) {
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)
                    requireView().findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(limit, totalCount)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // A short page means the server has nothing further. With a limit of 20, a
                    // page of 7 rows ends load-more, while a full page of 20 leaves it on.
                    if ((t?.size ?: 0) < limit) {
                        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)//没有更多数据
                    }
                    refreshRecycler()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // A failed load-more steps back so the same page is asked for again.
                    if (offset >= limit) {
                        offset -= limit
                    }
                    // Passes a total of 0 because no count came back with the error.
                    requireView().findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(limit, 0)
                    refreshRecycler()
                }

            })
    }

    private fun refreshRecycler() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        // Checks the whole accumulated list, so a failed load-more keeps the rows loaded earlier
        // on screen.
        if (mList.isNullOrEmpty()) {
            requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<LxRecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<LxRecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }
}

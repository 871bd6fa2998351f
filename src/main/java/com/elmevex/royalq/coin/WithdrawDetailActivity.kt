/*
 * Shows a paged list of the current user's withdrawal transfer records. It fetches pages through
 * HttpManager's transfer_dw call with the literal type "w", keeps them in mList and hands that
 * list to WithdrawDetailAdapter inside an LRecyclerViewAdapter. Pull-to-refresh and load-more both
 * change the shared offset before calling transfer, and the response handler reads offset to
 * decide whether to replace or append. An empty view takes the list's place whenever mList has no
 * rows.
 */
package com.elmevex.royalq.coin

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.coin.adapter.WithdrawDetailAdapter
import com.elmevex.royalq.module.TransferBean

import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_withdraw_detail.*

import java.util.ArrayList

class WithdrawDetailActivity : BaseSwipeActivity() {
    private var mList: MutableList<TransferBean>? = null
    private var adapter: WithdrawDetailAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    /**
     * Row index of the next page to request; it moves by limit and must already hold the wanted
     * page before transfer runs.
     */
    private var offset = 0
    private var limit = 20

    override fun getLayoutId(): Int {
        return R.layout.activity_withdraw_detail
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = WithdrawDetailAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter!!)
        recycler_view.adapter = mLRecyclerViewAdapter
        recycler_view.setPullRefreshEnabled(false)
        recycler_view.setLoadingMoreProgressStyle(22)
        // Load-more asks for the page after the last one loaded, e.g. offset 20 becomes 40 with
        // limit 20.
        recycler_view.setOnLoadMoreListener {
            offset += limit
            transfer(false)
        }
        // Refresh goes back to the first page, which makes onSuccess clear the old rows.
        refresh_layout!!.setOnRefreshListener {
            offset = 0
            transfer(false)
        }
        // Only this first load shows the blocking loading dialog; refresh and load-more rely on
        // their own indicators.
        transfer(true)
    }

    private fun transfer(isShow: Boolean) {
        if (isShow) {
            showLoadingDialog()
        }
        HttpManager.getApiService()
            .transfer_dw(offset, limit, UserInfo.getInstance().userBean?.id, "w", null, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<TransferBean>() {
                override fun onSuccess(t: List<TransferBean>?, total: Int) {
                    // offset 0 means a first load or refresh, so old rows are dropped and
                    // load-more is re-enabled.
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view.setNoMore(false)
                    }
                    if (t != null && t.isNotEmpty()) {
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)
                    recycler_view.refreshComplete(limit, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // A page shorter than limit ends paging, e.g. 12 rows with limit 20, or a null
                    // or empty page.
                    if (t?.size ?: 0 < limit) {
                        recycler_view.setNoMore(true)
                    }
                    refreshRecycler()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Undo the load-more step so the failed page is asked for again, e.g. offset
                    // 40 drops back to 20 and the next load-more retries 40; offset 0 stays as it
                    // is.
                    if (offset >= limit) {
                        offset -= limit
                    }
                    recycler_view.refreshComplete(limit, 0)
                    refreshRecycler()
                }
            })
    }

    private fun refreshRecycler() {
        refresh_layout!!.isRefreshing = false
        if (mList == null || mList!!.isEmpty()) {
            empty_view!!.visibility = View.VISIBLE
            recycler_view.visibility = View.GONE
        } else {
            empty_view!!.visibility = View.GONE
            recycler_view.visibility = View.VISIBLE
        }
    }
}

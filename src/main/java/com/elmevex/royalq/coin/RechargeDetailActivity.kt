/*
 * Shows a paged list of the current user's transfer records, fetched with transfer_dw, and swaps
 * in an empty view when there are none. The offset field is the single paging cursor: load-more
 * moves it forward by limit, swipe-to-refresh resets it to 0, and each request remembers the
 * offset it was sent with. Responses for an offset that is no longer current are dropped, and the
 * rest are gathered in mList, which feeds the adapter. A failed load-more moves the cursor back so
 * the same page is asked for again.
 */
package com.elmevex.royalq.coin

import android.content.Context
import android.content.Intent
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
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RechargeDetailActivity : BaseSwipeActivity() {

    private var adapter: RechargeDetailAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    /**
     * Index of the first record of the latest page requested, always a multiple of limit.
     */
    private var offset = 0
    private var limit = 20
    /**
     * Stays null until the first successful response, and refreshRecycler treats null as empty.
     */
    private var mList: MutableList<TransferBean>? = null


    override fun getLayoutId(): Int = R.layout.activity_recharge_detail

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        adapter = RechargeDetailAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        // Refresh comes from the SwipeRefreshLayout listener below, so the list's own
        // pull-to-refresh is off.
        findViewById<LxRecyclerView>(R.id.recycler_view).setPullRefreshEnabled(false)
        // Loading-more indicator style
        findViewById<LxRecyclerView>(R.id.recycler_view).setLoadingMoreProgressStyle(22)
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            offset += limit
            transfer(false)
        }

        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            offset = 0
            // Passing false skips the loading dialog, because the swipe spinner is already
            // showing.
            transfer(false)
        }
        transfer(true)
    }

    private fun transfer(isShow: Boolean){
        if (isShow) showLoadingDialog()
        // Captured so that the callbacks can tell whether offset has moved since this request was
        // sent.
        val requestOffset = offset
        HttpManager.getApiService().transfer_dw(offset,
            limit,
            UserInfo.getInstance().getUserBean()?.getId(),
            "d,admind",
            "finish",
            "account"
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<TransferBean>(){
                override fun onSuccess(list: MutableList<TransferBean>?, total: Int) {
                    // For example, a load-more moves offset to 20, then a refresh resets it to 0
                    // before the reply arrives; the reply for offset 20 is dropped.
                    if (requestOffset != offset) {
                        return
                    }
                    if (this@RechargeDetailActivity.mList == null) {
                        this@RechargeDetailActivity.mList = mutableListOf<TransferBean>()
                    }
                    // A first page replaces what was there and re-enables load-more, which an
                    // earlier short page may have turned off.
                    if (requestOffset == 0) {
                        mList?.clear()
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }
                    if (!list.isNullOrEmpty()) {
                        mList?.addAll(list!!)
                    }
                    adapter?.setData(mList)
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(limit, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // A page shorter than limit, such as 7 items when limit is 20 or a null list,
                    // marks the end of the data.
                    if ((list?.size?:0) < limit){
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                    }
                    refreshRecycler()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Only a failed load-more that is still current is rolled back: if offset 40
                    // fails, offset returns to 20, so the next load-more asks for 40 again.
                    if (requestOffset > 0 && offset == requestOffset) {
                        offset -= limit
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(limit, 0)
                    refreshRecycler()
                }

            })
    }

    /**
     * Runs after both success and error, so the swipe spinner always stops, and an empty or null
     * mList shows the empty view in place of the list.
     */
    private fun refreshRecycler(){
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        if (mList.isNullOrEmpty()){
            findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            findViewById<LxRecyclerView>(R.id.recycler_view).visibility = View.GONE
        }else{
            findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            findViewById<LxRecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }


    companion object{
        const val EXTRA_EXCHANGE = "extra_exchange"
        /**
         * The exchange string is stored under EXTRA_EXCHANGE.
         */
        fun start(context: Context, exchange: String){
            context.startActivity(Intent(context, RechargeDetailActivity::class.java).apply {
                putExtra(EXTRA_EXCHANGE, exchange)
            })
        }
    }
}

/*
 * Shows a paged list of SyncMemberBean rows for one exchange, fetched through the fanList API for
 * the logged-in user's id. init chains SyncMemberAdapter inside an LRecyclerViewAdapter, wires
 * pull-to-refresh to reset offset to 0 and load-more to advance it by limit, then makes the first
 * request with a loading dialog. fanList records the offset it asked for and applies a response
 * only if offset has not moved since. On error, a failed load-more rolls offset back so the same
 * page is asked for again.
 */
package com.elmevex.royalq.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.SyncMemberAdapter
import com.elmevex.royalq.module.SyncMemberBean
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_sync_member.*
import java.util.ArrayList

class SyncMemberActivity: BaseSwipeActivity() {

    private var adapter: SyncMemberAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    /**
     * Holds the rows of every page loaded so far; it is created on the first success and passed
     * whole to the adapter after each response.
     */
    private var mList: MutableList<SyncMemberBean>? = null
    /**
     * Start index of the page being requested, moving 0, 20, 40 as load-more fires with limit 20.
     */
    private var offset = 0
    private var limit = 20
    private var exchange = "binance"

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // Falls back to binance when the launching intent carries no exchange extra.
        exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = SyncMemberAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter

        recycler_view.setOnRefreshListener {
            offset = 0
            fanList(false)
        }

        recycler_view.setOnLoadMoreListener {
            // Offset moves before the request is made, so onError has to undo this step if the
            // page fails.
            offset += limit
            fanList(false)
        }
        offset = 0
        fanList(true)
    }

    private fun fanList(showLoading: Boolean) {
        if (showLoading) {
            showLoadingDialog()
        }
        // Snapshot of the page this call asked for: if a refresh resets offset to 0 while page 20
        // is in flight, the late page-20 response is dropped in onSuccess.
        val requestOffset = offset
        HttpManager.apiService.fanList(offset, limit, UserInfo.instance.userBean?.id, exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object :
                ResponseListObserver2<SyncMemberBean>() {
                override fun onSuccess(t: List<SyncMemberBean>?, total: Int) {
                    if (requestOffset != offset) {
                        return
                    }
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // The first page replaces the list instead of appending and turns load-more
                    // back on.
                    if (offset == 0) {
                        mList?.clear()
                        recycler_view.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList?.addAll(t)
                    }
                    adapter?.setData(mList)

                    // A short page, such as 13 rows when limit is 20, is taken as the last one.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view.setNoMore(true)
                    }

                    recycler_view.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    if (mList.isNullOrEmpty()) {
                        empty_view.visibility = View.VISIBLE
                        recycler_view.visibility = View.GONE
                    } else {
                        empty_view.visibility = View.GONE
                        recycler_view.visibility = View.VISIBLE
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Only a load-more that is still the latest request is rolled back: offset 40
                    // fails and returns to 20, so the next load-more asks for 40 again; a failed
                    // refresh at 0 needs no rollback.
                    if (requestOffset > 0 && offset == requestOffset) {
                        offset -= limit
                    }
                    recycler_view.refreshComplete(0)
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sync_member
    }

    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"
        /**
         * Opens the screen for the given exchange name, read back in init through EXTRA_EXCHANGE.
         */
        fun start(context: Context, exchange: String) {
            val intent = Intent(context, SyncMemberActivity::class.java)
            intent.putExtra(EXTRA_EXCHANGE, exchange)
            context.startActivity(intent)
        }
    }
}

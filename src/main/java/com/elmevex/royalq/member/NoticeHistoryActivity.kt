/*
 * Paged notice history list driven by an item offset and a fixed page size. The initial load and
 * pull-to-refresh set offset to 0, and load-more advances it by limit before the request. A
 * successful result replaces the accumulated list at offset 0 and appends to it otherwise, then
 * switches the list's no-more state and the empty view. A failed load-more rolls offset back so
 * the same page is asked for again.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.member.adpater.NoticeHistoryAdapter
import com.elmevex.royalq.module.SubscribeMsgBean
import com.elmevex.royalq.widget.EmptyView

import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 通知历史界面
 */
class NoticeHistoryActivity : BaseSwipeActivity() {

    private var adapter: NoticeHistoryAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    /**
     * Items gathered across all loaded pages; created on the first successful response.
     */
    private var mList: ArrayList<SubscribeMsgBean>? = null
    /**
     * Item offset rather than a page number; it moves in steps of limit.
     */
    private var offset = 0
    private val limit = 20

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        val layoutManager = LinearLayoutManager(this)
        findViewById<LxRecyclerView>(R.id.recycler_view).setLayoutManager(layoutManager)

        adapter = NoticeHistoryAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        findViewById<LxRecyclerView>(R.id.recycler_view).setAdapter(mLRecyclerViewAdapter)

        findViewById<LxRecyclerView>(R.id.recycler_view).setOnRefreshListener {
            offset = 0
            getSubscribeMsgList(false)
        }
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            // Advanced before the request and undone in onError; e.g. 20 becomes 40, and a failure
            // brings it back to 20.
            offset += limit
            getSubscribeMsgList(false)
        }

        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            finish()
        }

        offset = 0
        // Only the first load shows the blocking dialog; refresh and load-more rely on the list's
        // own indicators.
        getSubscribeMsgList(true)
    }

    private fun getSubscribeMsgList(showLoading: Boolean) {
        if (showLoading) {
            showLoadingDialog()
        }
        HttpManager.apiService.getSubscribeMsgList(offset, limit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<SubscribeMsgBean>>() {
                override fun onSuccess(t: List<SubscribeMsgBean>?) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // A first page replaces everything and clears an earlier no-more state, so
                    // refresh can page again.
                    if (offset == 0) {
                        mList!!.clear()
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }
                    if (t != null && t.isNotEmpty()) {
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)
                    // A short page ends paging; e.g. 13 items with limit 20 sets no-more, and null
                    // counts as 0. A last page of exactly 20 leaves load-more on, and the
                    // following empty page sets it.
                    if ((t?.size ?: 0) < limit) {
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(offset, 0)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // Tests the whole accumulated list, so an empty later page keeps the earlier
                    // items shown.
                    if (mList.isNullOrEmpty()) {
                        findViewById<EmptyView>(R.id.empty_view).setVisibility(View.VISIBLE)
                        findViewById<LxRecyclerView>(R.id.recycler_view).setVisibility(View.GONE)
                    } else {
                        findViewById<EmptyView>(R.id.empty_view).setVisibility(View.GONE)
                        findViewById<LxRecyclerView>(R.id.recycler_view).setVisibility(View.VISIBLE)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // At offset 0 nothing is rolled back, so offset never goes negative.
                    if (offset > 0) {
                        offset -= limit
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(0)
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_notice_history
    }
}

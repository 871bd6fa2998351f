/*
 * Searches groups and keeps a persisted history of past queries. The layout holds two panels:
 * rl_normal shows the history chips, and rl_search shows the paged results. Submitting a query
 * from the search button or a history chip switches panels, stores the query in search, resets
 * offset and calls circleSearch. Pull-to-refresh, load-more and the error rollback then page
 * through results with the shared offset and limit. History is stored as a JSON string array under
 * the "sp_circle_search" preference key and reloaded by refreshHistory.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.CircleSearchAdapter
import com.elmevex.royalq.circle.adapter.SearchHistoryAdapter
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.ClearEditText
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CircleSearchActivity : BaseSwipeActivity() {
    private lateinit var historyAdapter: SearchHistoryAdapter
    private lateinit var searchAdapter: CircleSearchAdapter
    private lateinit var mLRecyclerViewAdapter: LRecyclerViewAdapter
    /**
     * Stays null until history is parsed from preferences or the first query is submitted.
     */
    private var mHistoryList: MutableList<String>? = null
    /**
     * Holds every page loaded so far for the current query and is rebuilt when offset is 0.
     */
    private var mList: MutableList<GroupBean>? = null
    /**
     * The last submitted query, reused by refresh and load-more so they page the same search.
     */
    private var search: String? = null
    private var offset = 0
    private var limit = 20

    override fun getLayoutId(): Int {
        return R.layout.activity_circle_search
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // Lays history chips out in wrapping rows; vertical scrolling is turned off, so the list
        // grows with its content.
        findViewById<RecyclerView>(R.id.recycler_history).layoutManager = object : FlexboxLayoutManager(this, FlexDirection.ROW, FlexWrap.WRAP){
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        historyAdapter = SearchHistoryAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_history).adapter = historyAdapter
        // Picking a history entry runs that search with the loading dialog but leaves the history
        // order unchanged.
        historyAdapter.setOnItemClickListener(object : SearchHistoryAdapter.OnItemClickListener{
            override fun onItemClick(search: String) {
                findViewById<RelativeLayout>(R.id.rl_normal).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_search).visibility = View.VISIBLE
                this@CircleSearchActivity.search = search
                findViewById<ClearEditText>(R.id.edt_search).setText(search)
                offset = 0
                circleSearch(true)
            }

        })
        refreshHistory()

        findViewById<LxRecyclerView>(R.id.recycler_search).layoutManager = LinearLayoutManager(this)
        searchAdapter = CircleSearchAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(searchAdapter)
        findViewById<LxRecyclerView>(R.id.recycler_search).setAdapter(mLRecyclerViewAdapter)
        // A refresh reloads from the first page without the blocking dialog.
        findViewById<LxRecyclerView>(R.id.recycler_search).setOnRefreshListener {
            offset = 0
            circleSearch(false)
        }
        // Each load-more moves one page forward, e.g. offset 0 becomes 20, then 40.
        findViewById<LxRecyclerView>(R.id.recycler_search).setOnLoadMoreListener {
            offset += limit
            circleSearch(false)
        }

        findViewById<ClearEditText>(R.id.edt_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Clearing the field only switches back to the history panel; results and paging state
            // are kept.
            override fun afterTextChanged(s: Editable?) {
                if (s?.toString().isNullOrEmpty()) {
                    findViewById<RelativeLayout>(R.id.rl_normal).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rl_search).visibility = View.GONE
                }
            }
        })
        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // mHistoryList may still be null here, so the safe call makes the clear a no-op.
            // Storing "[]" keeps the preference non-empty, so a later refreshHistory parses an
            // empty list rather than hiding the history area.
            mHistoryList?.clear()
            historyAdapter?.setData(mHistoryList)
            SPUtils.getInstance().put("sp_circle_search", "[]")
        }
        findViewById<TextView>(R.id.tv_search).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // A query not already in the history is inserted at the front and saved as the whole
            // list. A repeated query keeps its old position.
            if (findViewById<ClearEditText>(R.id.edt_search).text.toString().length != 0) {
                findViewById<RelativeLayout>(R.id.rl_normal).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_search).visibility = View.VISIBLE
                search = findViewById<ClearEditText>(R.id.edt_search).text.toString().trim()
                if (mHistoryList == null) {
                    mHistoryList = ArrayList()
                }
                if (!mHistoryList!!.contains(search!!)) {
                    mHistoryList!!.add(0, search!!)
                    SPUtils.getInstance().put("sp_circle_search", Gson().toJson(mHistoryList))
                    refreshHistory()
                }
                offset = 0
                circleSearch(true)
            }
        }
    }

    private fun refreshHistory() {
        // When the key is missing or empty, the history area is hidden and mHistoryList keeps its
        // current value. Otherwise it is replaced by the parsed list.
        val history = SPUtils.getInstance().getString("sp_circle_search")
        if (history.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_history).visibility = View.VISIBLE
            mHistoryList =
                Gson().fromJson(history, object : TypeToken<List<String>>() {}.type)
        }
        historyAdapter?.setData(mHistoryList)
    }

    /**
     * show controls only whether the loading dialog opens. doFinally closes it after success or
     * error either way, and bindToLifecycle ties the request to this activity's lifecycle.
     */
    private fun circleSearch(show: Boolean) {
        if (show){
            showLoadingDialog()
        }
        HttpManager.apiService.groupList(
            offset, limit, null, true, null, search
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<GroupBean>() {
                override fun onSuccess(data: List<GroupBean>?, total: Int) {
                    if (mList == null) {
                        mList = arrayListOf()
                    }
                    // Offset 0 marks a fresh first page, so old results are dropped and the
                    // no-more flag is cleared for new paging.
                    if (offset == 0) {
                        mList!!.clear()
                        findViewById<LxRecyclerView>(R.id.recycler_search).setNoMore(false)
                    }
                    if (!data.isNullOrEmpty()) {
                        mList!!.addAll(data)
                    }
                    searchAdapter?.setData(mList)
                    // The elvis binds before the comparison. A short page ends paging, e.g. 7
                    // items with limit 20, and so does null data, which counts as 0.
                    if (data?.size ?: 0 < limit) {
                        findViewById<LxRecyclerView>(R.id.recycler_search).setNoMore(true)
                    }
                    // Passes the current offset and the server's total count so the list can
                    // finish its refresh or load-more state.
                    findViewById<LxRecyclerView>(R.id.recycler_search).refreshComplete(
                        offset,
                        total
                    )
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty view replaces the list when no results were gathered across all
                    // loaded pages.
                    if (mList.isNullOrEmpty()) {
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                        findViewById<LxRecyclerView>(R.id.recycler_search).visibility = View.GONE
                    } else {
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
                        findViewById<LxRecyclerView>(R.id.recycler_search).visibility = View.VISIBLE
                    }
                }

                // Rolls offset back one page so the next load-more asks for the same page again,
                // e.g. a failure at 40 resets it to 20 and the next load-more retries 40. A
                // failure at 0 leaves offset at 0.
                override fun onError(t: Throwable) {
                    super.onError(t)
                    if (offset > 0) {
                        offset -= limit
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_search).refreshComplete(0)
                }
            })
    }

}

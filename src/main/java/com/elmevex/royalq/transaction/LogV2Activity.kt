/*
 * Shows a paged trade log for one exchange, optionally narrowed to one symbol. init reads both
 * values from the launching intent, sets up the list, and loads the first page. Pull-to-refresh
 * and load-more only move offset before calling tradeLog. tradeLog fetches one page of limit
 * entries at that offset and filters them into mList, which the adapter displays. On failure it
 * moves offset back one page so the next load-more asks for the same page again.
 */
package com.elmevex.royalq.transaction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.home.adapter.LogV2Adapter
import com.elmevex.royalq.module.LogV2Bean
import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_log.*

class LogV2Activity : BaseSwipeActivity() {

    private var adapter: LogV2Adapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var mList: MutableList<LogV2Bean>? = null
    // Index of the first entry of the page being requested: 0 for a first load or refresh, then
    // 20, 40 and so on as load-more adds limit.
    private var offset = 0
    private var limit = 20
    private var exchange = "binance"
    private var symbol: String? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // Falls back to "binance" when the extra is absent.
        exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"
        // May stay null; it is passed unchanged to tradeLogV2, which then gets no symbol filter
        // value.
        symbol = intent?.getStringExtra(EXTRA_SYMBOL)

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = LogV2Adapter(this, exchange)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter!!)
        recycler_view.adapter = mLRecyclerViewAdapter

        recycler_view.setOnRefreshListener {
            offset = 0
            tradeLog(false)
        }
        recycler_view.setOnLoadMoreListener {
            offset += limit
            tradeLog(false)
        }
        offset = 0
        // Only this first load shows the blocking dialog; refresh and load-more pass false.
        tradeLog(true)
    }

    private fun tradeLog(showLoading: Boolean) {
        if (showLoading) showLoadingDialog()
        HttpManager.apiService.tradeLogV2(exchange, limit, offset, symbol)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .doOnError {
                // Undoes the load-more step, e.g. a failed request at offset 40 returns it to 20;
                // a failed first page stays at 0.
                if (offset >= limit) offset -= limit
                recycler_view?.refreshComplete(offset, 0)
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    if (mList == null) {
                        mList = mutableListOf()
                    }
                    // A first page or refresh replaces everything loaded so far and turns
                    // load-more back on.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view?.setNoMore(false)
                    }
                    var listBean: List<LogV2Bean>? = null
                    var total = 0
                    try {
                        val data = t.getAsJsonObject("data")
                        total = data?.get("total")?.asInt ?: 0
                        // A missing data object or list is parsed as an empty array, so the page
                        // simply adds nothing.
                        listBean = Gson().fromJson(data?.getAsJsonArray("list")?.toString() ?: "[]",
                            object : TypeToken<List<LogV2Bean>>() {}.type)
                        // 过滤掉 stgy 类型的 stop_strategy 日志
                        listBean?.forEach { bean ->
                            // 只显示 13 位时间戳（毫秒级）
                            val isLintTimestamp = bean.timestamp.length == 13
                            // Style and action are compared without regard to case; a null style
                            // or action never matches, so such entries are kept.
                            val isNotStgyStopStrategy = !(bean.style?.lowercase() == "stgy" &&
                                bean.action?.lowercase() == "stop_strategy")
                            // An entry is shown only if it passes both checks.
                            if (isLintTimestamp && isNotStgyStopStrategy) {
                                mList!!.add(bean)
                            }
                        }
                    } catch (e: Exception) {
                        // Entries added before the failure stay in mList, and the rest of
                        // onSuccess still runs with whatever total was read.
                        e.printStackTrace()
                    }
                    adapter?.setData(mList)
                    // Uses the page size before filtering, so 20 returned entries with 5 filtered
                    // out still leave load-more enabled.
                    if ((listBean?.size ?: 0) < limit) {
                        recycler_view?.setNoMore(true)
                    }
                    recycler_view?.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The footer is hidden while the empty view shows, so the two are never
                    // visible together.
                    if (mList.isNullOrEmpty()) {
                        empty_view?.visibility = View.VISIBLE
                        recycler_view?.setFooterVisibility(View.GONE)
                    } else {
                        empty_view?.visibility = View.GONE
                        recycler_view?.setFooterVisibility(View.VISIBLE)
                    }
                }
            })
    }

    override fun getLayoutId(): Int = R.layout.activity_log

    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"
        const val EXTRA_SYMBOL = "extra_symbol"

        /**
         * 启动页面，支持传递 symbol 参数用于筛选
         * @param exchange 交易所
         * @param symbol 合约名称，用于筛选日志
         */
        fun start(context: Context, exchange: String, symbol: String?) {
            val intent = Intent(context, LogV2Activity::class.java)
            intent.putExtra(EXTRA_EXCHANGE, exchange)
            intent.putExtra(EXTRA_SYMBOL, symbol)
            context.startActivity(intent)
        }
    }
}

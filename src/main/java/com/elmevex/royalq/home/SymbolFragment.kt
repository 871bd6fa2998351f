package com.elmevex.royalq.home

import android.app.ProgressDialog
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.exchange.ExchangePresenter
import com.elmevex.royalq.home.adapter.MartinStrategyAdapter
import com.elmevex.royalq.home.adapter.PairSearchAdapter
import com.elmevex.royalq.home.adapter.QuoteAdapter
import com.elmevex.royalq.module.SymbolsBean
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import okhttp3.WebSocket

class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(), BaseContract.View {
    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"
        /**
         * The exchange is passed through the arguments Bundle so it survives when the system
         * recreates the fragment.
         */
        fun newInstance(exchange: String): SymbolFragment {
            val fragment = SymbolFragment()
            val args = Bundle()
            args.putString(EXTRA_EXCHANGE, exchange)
            fragment.arguments = args
            return fragment
        }
    }

    var exchange: String = "binance"

    /**
     * 展示的币对列表
     */
    private var showList: MutableList<SymbolsBean> = arrayListOf()

    /**
     * 展示的所有马丁策略的币对
     */
    private var openSymbolList: MutableList<SymbolsBean> = arrayListOf()

    /**
     * 展示的所有马丁策略的币对
     */
    private var showSymbolList: ArrayList<String> = arrayListOf()

    /**
     * 交易对过滤
     */
    private var pairSearchAdapter: PairSearchAdapter? = null

    /**
     * 行情列表
     */
    private var quoteAdapter: QuoteAdapter? = null

    /**
     * 默认交易对=usdt
     */
    private var quoteAsset: String = "USDT"

    /**
     * 策略状态列表
     */
    private var adapter: MartinStrategyAdapter? = null

    /**
     * 账户余额
     */
    private var balance = "0"

    /**
     * 可用本位
     */
    var type = 0

    /**
     * 排序
     */
    var sort = 0

    /**
     * 排序规则
     */
    var desc = 0

    private var batchLoadingDialog: ProgressDialog? = null

    override fun createPresenter(): BaseContract.Presenter = ExchangePresenter()

    override fun createView(): BaseContract.View = this

    /**
     * 交易对筛选
     */
    private var filterPopupWindow: ListPopupWindow? = null

    /**
     * 请求网络改变时间戳
     */
    private var lastNetExchangeUpdate: Long = 0

    /**
     * 链接ticker推送
     */
    private var mTickerSocket: WebSocket? = null

    /**
     * fragment是否可见
     */
    private var isFragmentVisible = false

    private var observable: Observable<RxBusBean>? = null

    /**
     * websocket 是否正在加载中
     */
    private var webSocketLoading = false

    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe {
            // && binds tighter than ||, so each id only counts when paired with its own exchange,
            // and a fragment ignores the other exchanges' events.
            if (it.id == 106 && exchange == "binance" || it.id == 107 && exchange == "huobi" || it.id == 116 && exchange == "coinbasepro" || it.id == 124 && exchange == "indodax" || it.id == 131 && exchange == "kraken") {
                //刷新涨跌幅
                if (adapter != null) {
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.recycler_view)!!
                    // The list must use a LinearLayoutManager; a null manager throws
                    // NullPointerException and any other type fails the cast.
                    adapter?.updateLastPrice(
                        recyclerView,
                        (recyclerView.layoutManager ?: throw NullPointerException("null cannot be cast to non-null type androidx.recyclerview.widget.LinearLayoutManager")) as LinearLayoutManager
                    )
                }
            } else if (it.id == 126 && exchange == "binance" || it.id == 127 && exchange == "huobi" || it.id == 128 && exchange == "coinbasepro" || it.id == 129 && exchange == "indodax" || it.id == 130 && exchange == "kraken") {
                // Only the visible fragment redraws on these events; hidden ones keep their
                // current rows.
                if (isFragmentVisible && adapter != null) {
                    adapter?.notifyDataSetChanged()
                }
            } else if (it.id == 109) {
                // Id 109 redraws the strategy list for every exchange, whether visible or not.
                if (adapter != null) {
                    adapter?.notifyDataSetChanged()
                }
            } else if (it.id == 110 && exchange == "binance") {
                // The ticker socket is only restarted for binance and only while visible, using
                // the symbols currently shown.
                if (isFragmentVisible) {
                    startWebSocket(showSymbolList)
                }
            } else if (it.id == 105) {
                exchangeBalance(false)
            } else if (it.id == 115 || it.id == 108) {
                // 重建普通/专业标签页
                val tabLayout = view?.findViewById<TabLayout>(R.id.tab_layout)
                // All tabs are cleared first so repeated 115 or 108 events rebuild the tabs
                // instead of appending duplicates.
                tabLayout?.removeAllTabs()
                tabLayout?.addTab(tabLayout.newTab().setText(this@SymbolFragment.resources.getString(R.string.ordinary)))
                // The professional tab is never offered for coinbasepro, indodax or kraken, and
                // for other exchanges only when isProOpen is set.
                if (exchange != "coinbasepro" && exchange != "indodax" && exchange != "kraken") {
                    if (UserInfo.getInstance().isProOpen) {
                        tabLayout?.addTab(tabLayout.newTab().setText(this@SymbolFragment.resources.getString(R.string.professional)))
                    }
                }
            } else if (it.id == 119 && exchange == "binance" || it.id == 120 && exchange == "huobi" || it.id == 121 && exchange == "coinbasepro" || it.id == 125 && exchange == "indodax" || it.id == 133 && exchange == "kraken") {
                refreshQuotes()
            } else if (it.id == 122) {
                refreshExpireStatus()
            }
        }
    }

}

/*
 * Lists one exchange's open trading pairs for the selected quote asset, lets the user filter,
 * search, sort and check them, and sends batch strategy actions for the checked pairs to the
 * server. Data flows from symbols(), which fills openSymbolList, through getTabShowList() (tab and
 * type filter) and sortSymbols() into the strategy adapter; the same pass rebuilds showSymbolList
 * and reopens a ticker websocket for exactly those pairs. The socket handlers write prices into
 * ExchangeInfo, and RxBus events handled in initObservable then redraw rows, reload quotes or
 * rebuild tabs. At most one ticker socket is held, in mTickerSocket, guarded by webSocketLoading
 * and opened only while isFragmentVisible is true. Batch requests, balance loads and activation
 * checks each show a loading dialog that the request's doFinally closes.
 */
package com.elmevex.royalq.home

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.dialog.StartLossDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.ExchangePresenter
import com.elmevex.royalq.exchange.binance.api.BinanceHttpManager
import com.elmevex.royalq.exchange.binance.module.BianTicker
import com.elmevex.royalq.exchange.coinbase.api.CoinbaseHttpManager
import com.elmevex.royalq.exchange.coinbase.module.CoinbaseTicker
import com.elmevex.royalq.exchange.coinbase.module.CoinbaseWsTicker
import com.elmevex.royalq.exchange.huobi.HuobiUtil
import com.elmevex.royalq.exchange.huobi.api.HuobiHttpManager
import com.elmevex.royalq.exchange.huobi.module.HuobiTicker
import com.elmevex.royalq.exchange.indodax.api.IndodaxHttpManager
import com.elmevex.royalq.exchange.indodax.module.IndodaxWsTicker
import com.elmevex.royalq.exchange.kraken.KrakenUtil
import com.elmevex.royalq.exchange.kraken.api.KrakenHttpManager
import com.elmevex.royalq.exchange.kraken.module.KrakenWsTicker
import com.elmevex.royalq.home.adapter.BatchSettingPageAdapter
import com.elmevex.royalq.home.adapter.MartinStrategyAdapter
import com.elmevex.royalq.home.adapter.PairSearchAdapter
import com.elmevex.royalq.home.adapter.QuoteAdapter
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.BatchSetting
import com.elmevex.royalq.module.ExchangeBalanceBean
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.transaction.StrategyDetailsActivity
import com.elmevex.royalq.transaction.StrategySetActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TimeUtil
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler
import com.netease.nim.uikit.common.ToastHelper
import com.elmevex.royalq.widget.EmptyView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.dcloud.baselib.log
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxTimer
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.regex.Pattern
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own MVP view, with an ExchangePresenter as presenter. Views are reached either
 * through requireView(), which throws when no view exists, or through view?., which quietly does
 * nothing then; the choice matters for callbacks that may arrive after the view is gone.
 */
class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(), BaseContract.View {
    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"
        /**
         * Puts the exchange key into the arguments; init reads it back under the same
         * "extra_exchange" key and falls back to "binance" when it is missing.
         */
        fun newInstance(exchange: String): SymbolFragment {
            val fragment = SymbolFragment()
            val args = Bundle()
            args.putString(EXTRA_EXCHANGE, exchange)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Exchange key used for every request, the socket choice and every per-exchange bus match; the
     * code compares it with "binance", "huobi", "coinbasepro", "indodax" and "kraken".
     */
    var exchange: String = "binance"

    /**
     * 展示的币对列表
     */
    private var showList: List<SymbolsBean> = arrayListOf()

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

    /**
     * Holds the non-cancelable batch progress dialog; showBatchLoadingDialog replaces it on each
     * call, and both its timer and the request's doFinally dismiss whichever dialog the field
     * holds at that moment.
     */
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

    /**
     * Kept so onDestroy can unregister exactly this subscription from RxBus.
     */
    private var observable: Observable<RxBusBean>? = null

    /**
     * websocket 是否正在加载中
     */
    private var webSocketLoading = false

    /**
     * Subscribes to the app-wide RxBus and dispatches on the event id. Market, exchange-update and
     * quote-refresh ids come in one variant per exchange and are acted on only when they match
     * this fragment's exchange, so pages for different exchanges can listen on one bus without
     * reacting to each other. The subscription is not bound to the view lifecycle; it lives until
     * onDestroy, so handlers guard against a missing view with view?.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe {
            // Market events mean prices in ExchangeInfo changed, so only the visible rows are
            // redrawn through updateLastPrice, which needs the list's LinearLayoutManager; with no
            // view the event is dropped by the return.
            if (it.id == BusConstants.BUS_BIAN_MARKET && exchange == "binance" || it.id == BusConstants.BUS_HUOBI_MARKET && exchange == "huobi" || it.id == BusConstants.BUS_COINBASE_MARKET && exchange == "coinbasepro" || it.id == BusConstants.BUS_INDODAX_MARKET && exchange == "indodax" || it.id == BusConstants.BUS_KRAKEN_MARKET && exchange == "kraken") {
                //刷新涨跌幅
                if (adapter != null) {
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.recycler_view) ?: return@subscribe
                    adapter?.updateLastPrice(
                        recyclerView,
                        (recyclerView.layoutManager ?: throw NullPointerException("null cannot be cast to non-null type androidx.recyclerview.widget.LinearLayoutManager")) as LinearLayoutManager
                    )
                }
            } else if (it.id == BusConstants.BUS_UPDATE_BINANCE_EXCHANGE && exchange == "binance" || it.id == BusConstants.BUS_UPDATE_HUOBI_EXCHANGE && exchange == "huobi" || it.id == BusConstants.BUS_UPDATE_COINBASE_EXCHANGE && exchange == "coinbasepro" || it.id == BusConstants.BUS_UPDATE_INDODAX_EXCHANGE && exchange == "indodax" || it.id == BusConstants.BUS_UPDATE_KRAKEN_EXCHANGE && exchange == "kraken") {
                // Exchange updates redraw the whole list only while this page is visible, whereas
                // BUS_UPDATE_MARKET below redraws whenever an adapter exists.
                if (isFragmentVisible && adapter != null) {
                    adapter?.notifyDataSetChanged()
                }
            } else if (it.id == BusConstants.BUS_UPDATE_MARKET) {
                if (adapter != null) {
                    adapter?.notifyDataSetChanged()
                }
            } else if (it.id == BusConstants.BUS_UPDATE_BIAN_HOST && exchange == "binance") {
                // A changed host means the running socket points at the old address;
                // startWebSocket closes it first and reconnects with the current tab's pairs.
                if (isFragmentVisible) {
                    startWebSocket(showSymbolList)
                }
            } else if (it.id == BusConstants.BUS_REFRESH_API) {
                // After API keys change, the balance is reloaded from the cached source (isManual
                // false), which also switches between the balance row and the bind-API hint.
                exchangeBalance(false)
            } else if (it.id == BusConstants.BUS_REFRESH_PRO || it.id == BusConstants.BUS_UPDATE_USER) {
                // 重建普通/专业标签页
                val tabLayout = view?.findViewById<TabLayout>(R.id.tab_layout)
                // Tabs are rebuilt with the same rule as init: the ordinary tab always, the
                // professional tab only for exchanges other than coinbasepro, indodax and kraken
                // and only while isProOpen is set.
                tabLayout?.removeAllTabs()
                tabLayout?.addTab(tabLayout.newTab().setText(this@SymbolFragment.resources.getString(R.string.ordinary)))
                if (exchange != "coinbasepro" && exchange != "indodax" && exchange != "kraken") {
                    if (UserInfo.getInstance().isProOpen) {
                        tabLayout?.addTab(tabLayout.newTab().setText(this@SymbolFragment.resources.getString(R.string.professional)))
                    }
                }
            } else if (it.id == BusConstants.BUS_REFRESH_BINANCE_QUOTE && exchange == "binance" || it.id == BusConstants.BUS_REFRESH_HUOBI_QUOTE && exchange == "huobi" || it.id == BusConstants.BUS_REFRESH_COINBASE_QUOTE && exchange == "coinbasepro" || it.id == BusConstants.BUS_REFRESH_INDODAX_QUOTE && exchange == "indodax" || it.id == BusConstants.BUS_REFRESH_KRAKEN_QUOTE && exchange == "kraken") {
                // refreshQuotes resets quoteAsset to the first quote entry, so an asset the user
                // picked earlier is replaced.
                refreshQuotes()
            } else if (it.id == BusConstants.BUS_REFRESH_LEVEL) {
                // The expiry banner is recomputed; this fragment's own close button posts the same
                // event.
                refreshExpireStatus()
            }
        }
    }

    /**
     * Wires the screen once the view exists: reads the exchange, builds tabs, sets up the filter
     * popup, search, quote strip and strategy list, registers every click handler and loads the
     * balance. The pair list itself is not loaded here; it arrives through symbols(), which
     * resume, setVisible, pull-to-refresh and a quote tap call.
     */
    override fun init(savedInstanceState: Bundle?) {

        super.init(savedInstanceState)
        initObservable()

        exchange = arguments?.getString("extra_exchange") ?: "binance"
        // Only the binance page starts out visible; any other page turns visible only through
        // setVisible, which also gates socket starts and reloads.
        isFragmentVisible = exchange == "binance"

        val tabLayout = requireView().findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.ordinary)))

        // The professional tab is offered only for exchanges other than coinbasepro, indodax and
        // kraken and only when the user has it enabled; getTabShowList maps tab 0 to pairs whose
        // type is not "senior" and tab 1 to "senior" pairs.
        if (exchange != "coinbasepro"
            && exchange != "indodax"
            && exchange != "kraken"
            && UserInfo.instance.isProOpen
        ) {
            tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.professional)))
        }
        requireView().findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                // Switching tabs drops the batch selection, resets the check-all icon, recomputes
                // the list for the new tab and resubscribes the ticker socket to exactly those
                // pairs before sorting them into the adapter.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    adapter?.clearCheck()

                    view?.findViewById<TextView>(R.id.tv_check_all)
                        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                            null, null, null
                        )

                    val showList = getTabShowList()
                    showSymbolList.clear()
                    showList.forEach { item ->
                        showSymbolList.add(item.symbol)
                    }
                    if (isFragmentVisible) {
                        startWebSocket(showSymbolList)
                    }
                    sortSymbols(showList)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

            }
        )

        // These create the filter popup and the search and quote adapters; refreshQuotes, called
        // from initQuoteView, uses quoteAdapter with !!, so this order must hold.
        initFilterPop()
        initSearchView()
        initQuoteView()
        refreshExpireStatus()

        // The strategy adapter is created here and stored in the fragment field; the bus handlers,
        // sort headers and batch actions all reach it through that field.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this@SymbolFragment.adapter = MartinStrategyAdapter(requireContext())
            adapter = this@SymbolFragment.adapter
        }

        // Keeps the check-all icon in step when the adapter reports that all rows, or not all
        // rows, are checked.
        this.adapter!!.setOnCheckClickListener(object :
            MartinStrategyAdapter.OnCheckClickListener {
            override fun onCheck(all: Boolean) {
                if (all) {
                    requireView().findViewById<TextView>(R.id.tv_check_all)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_selected),
                            null, null, null
                        )
                } else {
                    requireView().findViewById<TextView>(R.id.tv_check_all)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                            null, null, null
                        )
                }
            }

        })
        // A row tap opens details directly, without the connection and API-key checks that
        // launchStrategyDetails applies to search results.
        this.adapter!!.setOnItemClickListener(object : MartinStrategyAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, item: SymbolsBean) {
                StrategyDetailsActivity.start(requireContext(), item.exchange, item)
            }

        })
        // Pull-to-refresh reloads without the loading dialog; symbols() stops the spinner both on
        // success and on error.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
            setOnRefreshListener {
                symbols(false)
            }
        }

        // The arrow that opens or closes the search result panel starts disabled and is enabled
        // only while the search box holds text; its selected state records whether the panel
        // should be open.
        requireView().findViewById<AppCompatImageView>(R.id.iv_expand).apply {
            isEnabled = false
            setOnClickListener {
                requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected =
                    !requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected
                if (requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected) {
                    requireView().findViewById<LinearLayout>(R.id.layout_search).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_expand)
                        .setImageResource(R.drawable.selector_search_triangle_down)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.layout_search).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_expand)
                        .setImageResource(R.drawable.selector_search_triangle_right)
                }
            }
        }

        // The arrow is shown while the search box has focus and stays visible after focus leaves
        // only if the panel is expanded.
        requireView().findViewById<AppCompatEditText>(R.id.edt_search)
            .setOnFocusChangeListener { v, hasFocus ->
                //焦点变化
                if (hasFocus) {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_expand).visibility =
                        View.VISIBLE
                } else {
                    if (!requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected) {
                        requireView().findViewById<AppCompatImageView>(R.id.iv_expand).visibility =
                            View.GONE
                    }
                }
            }

        requireView().findViewById<AppCompatEditText>(R.id.edt_search)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Each edit searches the current tab's list (after the type filter) and also
                // replaces the main list with the matches in the current sort order. A "+" is
                // removed, then the text is used as a case-insensitive regular expression found
                // anywhere in the base asset, quote asset or symbol; for example "eth" matches a
                // symbol "ETHUSDT".
                override fun afterTextChanged(s: Editable?) {
                    val searchText = s?.toString()?.replace("+", "")

                    if (!searchText.isNullOrEmpty()) {

                        val showList = getTabShowList().toMutableList()

                        val searchResult = mutableListOf<SymbolsBean>()
                        showList.forEach { item ->
                            val symbolE = ExchangeInfo.instance.getExchangeSymbol(
                                exchange, item.symbol
                            )
                            try {
                                // Compiling inside the try means an invalid expression such as "["
                                // throws for every item, is printed, and leaves the result empty
                                // instead of ending the callback.
                                val pattern = Pattern.compile(searchText, Pattern.CASE_INSENSITIVE)
                                val baseCurrency = ExchangeInfo.instance.getSymbolBaseAsset(
                                    symbolE, item.symbol
                                )
                                val quoteCurrency = ExchangeInfo.instance.getSymbolQuoteAsset(
                                    symbolE, item.symbol
                                )

                                // Empty asset names are not tested, so an empty base or quote
                                // never counts as a match.
                                if ((baseCurrency.isNotEmpty() && pattern.matcher(baseCurrency)
                                        .find())
                                    || (quoteCurrency.isNotEmpty() && pattern.matcher(quoteCurrency)
                                        .find())
                                    || (!item.symbol.isNullOrEmpty() && pattern.matcher(item.symbol)
                                        .find())
                                ) {
                                    searchResult.add(item)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }


                        // The arrow becomes usable as soon as there is any text, even when nothing
                        // matched.
                        requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isEnabled =
                            true

                        // The panel gets the matches, but it is opened only when at least one pair
                        // matched and the arrow is in its expanded state.
                        pairSearchAdapter?.setData(searchResult)
                        if (searchResult.isNotEmpty()) {
                            if (requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected) {
                                requireView().findViewById<LinearLayout>(R.id.layout_search).visibility =
                                    View.VISIBLE
                            }
                        }

                        sortSymbols(searchResult)
                    } else {
                        // Empty text disables the arrow, collapses the panel, clears the search
                        // results and restores the full tab list.
                        requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isEnabled =
                            false
                        if (requireView().findViewById<LinearLayout>(R.id.layout_search).visibility == View.VISIBLE) {
                            requireView().findViewById<LinearLayout>(R.id.layout_search).visibility =
                                View.GONE
                        }
                        pairSearchAdapter?.setData(null)
                        sortSymbols(getTabShowList())
                    }
                }

            })


        requireView().findViewById<AppCompatTextView>(R.id.tv_more).setOnClickListener {
            // Tapping "more" opens the renewal dialog only for an expired membership; otherwise
            // the tap does nothing. userBean must be set here.
            if (UserInfo.instance.userBean!!.isMembershipExpired) {
                ExpiredDialog(requireContext(), ActivateCheckAction(this)).show()
            }
        }

        // Closing the expiry banner stores the current time under the user's id;
        // refreshExpireStatus then keeps the banner hidden for the rest of that day. The bus post
        // makes every subscriber, this fragment included, recompute the banner.
        requireView().findViewById<AppCompatImageView>(R.id.iv_expire_close)
            .setOnClickListener {
                view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
                SPUtils.getInstance(UserInfo.instance.userBean?.id ?: "")
                    .put("sp_expire_close_time", System.currentTimeMillis())
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
            }

        // The first balance load is not manual, so it always asks for the "local" source.
        exchangeBalance(false)

        // Both refresh icons ask for a manual refresh, which reaches the network only when the
        // last network load is more than ten minutes old; OtherUtils.isFastClick drops rapid
        // repeat taps.
        requireView().findViewById<ImageView>(R.id.iv_balance_refresh).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            exchangeBalance(true)
        }

        requireView().findViewById<ImageView>(R.id.iv_api_refresh).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            exchangeBalance(true)
        }

        requireView().findViewById<ImageView>(R.id.iv_eyes).apply {
            // The balance is shown unless the stored "exchangeEyes" value is exactly "close"; a
            // missing value counts as shown.
            isSelected = UserInfo.instance.userBean?.props?.info?.get("exchangeEyes") != "close"
            // The choice is sent to the server and kept in the user props once it succeeds.
            setOnClickListener(::onEyesClick)
        }


        requireView().findViewById<TextView>(R.id.tv_type_filter).setOnClickListener {
            // 数据过滤: the type filter list built by initFilterPop
            onFilterClick(it)
        }

        requireView().findViewById<TextView>(R.id.tv_sort_def).setOnClickListener {
            onSortDefaultClick(it)
        }
        // Sort headers other than default ignore taps while the adapter has no rows; the !! relies
        // on the adapter created earlier in init.
        requireView().findViewById<TextView>(R.id.tv_sort_vol).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                onSortVolClick(it)
            }
        }
        requireView().findViewById<TextView>(R.id.tv_sort_price).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                onSortPriceClick(it)
            }
        }
        requireView().findViewById<TextView>(R.id.tv_sort_chg).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                onSortChgClick(it)
            }
        }
        requireView().findViewById<TextView>(R.id.tv_sort_profit).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                onSortProfitClick(it)
            }
        }
        requireView().findViewById<TextView>(R.id.tv_sort_rate).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                onSortRateClick(it)
            }
        }

        requireView().findViewById<TextView>(R.id.tv_bind).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Binding needs at least one checked pair. Otherwise a toast is shown and the strategy
            // settings do not open.
            val strategySymbols = adapter?.checkList.orEmpty()
            if (strategySymbols.isEmpty()) {
                ToastHelper.showToast(requireContext(), resources.getString(R.string.str_please_select_symbol))
                return@setOnClickListener
            }
            // The strategy settings are bound to the checked pairs on the trade settings screen.
            StrategySetActivity.start(requireContext(), null, exchange, ArrayList(strategySymbols.map { it.symbol }))
            // Once handed on, the selection and the check-all icon are reset.
            adapter?.clearCheck()
            requireView().findViewById<TextView>(R.id.tv_check_all)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                    null, null, null
                )
        }
        // The API error hint opens the API binding screen.
        requireView().findViewById<TextView>(R.id.tv_api_error).setOnClickListener(::onApiBindClick)
        // Builds the three pages of batch actions and the check-all handler; the action handlers
        // read the checked rows from the strategy adapter at tap time.
        initBatchView()
    }

    /**
     * Toggles from the stored setting, not from the icon: "close" becomes "open", anything else
     * becomes "close". The icon and the shown balance change at once, and infoSetting then sends
     * the choice while keeping the icon disabled until the request ends.
     */
    private fun onEyesClick(v: View) {
        if (OtherUtils.isFastClick()) return
        val exchangeEyes = UserInfo.getInstance().userBean?.props?.info?.get("exchangeEyes")
        val eyes = if (exchangeEyes == "close") {
            "open"
        } else {
            "close"
        }
        requireView().findViewById<ImageView>(R.id.iv_eyes).isSelected = eyes == "open"
        refreshBalance()
        infoSetting(eyes)
    }


    /**
     * Shows the type filter list under the tapped header; the pick is handled by the callback
     * built in initFilterPop.
     */
    private fun onFilterClick(v: View) {
        filterPopupWindow?.showAsDropDown(v, 0, 0, 0)
    }

    /**
     * Default order is ignored when already active; otherwise sort becomes 0, the tab list is
     * regrouped and only this header is highlighted. desc keeps its last value.
     */
    private fun onSortDefaultClick(v: View) {
        if (OtherUtils.isFastClick()) return
        if (sort == 0) return
        sort = 0
        sortSymbols(getTabShowList())
        clearSortSelected()
        requireView().findViewById<TextView>(R.id.tv_sort_def).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    /**
     * Volume order (sort 1) keeps whatever desc the last price, change, profit or rate tap left,
     * so it runs highest first when desc is 0 and lowest first when desc is 1; repeat taps return
     * early and never flip it.
     */
    private fun onSortVolClick(v: View) {
        if (OtherUtils.isFastClick()) return
        if (sort == 1) return
        sort = 1
        sortSymbols(getTabShowList())
        clearSortSelected()
        requireView().findViewById<TextView>(R.id.tv_sort_vol).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    /**
     * Each tap picks a direction: coming from another sort, or from price ascending, gives desc 0
     * with the down arrow (highest first); a tap while price is already descending gives desc 1
     * with the up arrow (lowest first). Trace from default: first tap desc 0, second desc 1, third
     * desc 0. clearSortSelected runs first so the other headers lose their colour and arrows
     * before this one is set.
     */
    private fun onSortPriceClick(v: View) {
        if (OtherUtils.isFastClick()) return
        //点击切换 up down
        clearSortSelected()
        if (sort == 2 && desc == 0) {
            val up = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_up_select)
            up?.setBounds(0, 0, up.minimumWidth, up.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_price).setCompoundDrawables(null, null, up, null)
            desc = 1
        } else {
            val down = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_down_select)
            down?.setBounds(0, 0, down.minimumWidth, down.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_price).setCompoundDrawables(null, null, down, null)
            desc = 0
        }
        sort = 2
        sortSymbols(getTabShowList())
        requireView().findViewById<TextView>(R.id.tv_sort_price).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    /**
     * Same up/down toggle as onSortPriceClick, for sort 3, which orders by the market bean's
     * dayZdf value.
     */
    private fun onSortChgClick(v: View) {
        if (OtherUtils.isFastClick()) return
        //点击切换 up down
        clearSortSelected()
        if (sort == 3 && desc == 0) {
            val up = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_up_select)
            up?.setBounds(0, 0, up.minimumWidth, up.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_chg).setCompoundDrawables(null, null, up, null)
            desc = 1
        } else {
            val down = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_down_select)
            down?.setBounds(0, 0, down.minimumWidth, down.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_chg).setCompoundDrawables(null, null, down, null)
            desc = 0
        }
        sort = 3
        sortSymbols(getTabShowList())
        requireView().findViewById<TextView>(R.id.tv_sort_chg).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    /**
     * Same toggle for sort 4, which orders running pairs by (last price − average price) ×
     * quantity as computed in sortSymbolProfit.
     */
    private fun onSortProfitClick(v: View) {
        if (OtherUtils.isFastClick()) return
        //点击切换 up down
        clearSortSelected()
        if (sort == 4 && desc == 0) {
            val up = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_up_select)
            up?.setBounds(0, 0, up.minimumWidth, up.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_profit).setCompoundDrawables(null, null, up, null)
            desc = 1
        } else {
            val down = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_down_select)
            down?.setBounds(0, 0, down.minimumWidth, down.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_profit).setCompoundDrawables(null, null, down, null)
            desc = 0
        }
        sort = 4
        sortSymbols(getTabShowList())
        requireView().findViewById<TextView>(R.id.tv_sort_profit).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    /**
     * Same toggle for sort 5, which orders running pairs by profit divided by cost as computed in
     * sortSymbolRate.
     */
    private fun onSortRateClick(v: View) {
        if (OtherUtils.isFastClick()) return
        //点击切换 up down
        clearSortSelected()
        if (sort == 5 && desc == 0) {
            val up = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_up_select)
            up?.setBounds(0, 0, up.minimumWidth, up.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_rate).setCompoundDrawables(null, null, up, null)
            desc = 1 // up
        } else {
            val down = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_down_select)
            down?.setBounds(0, 0, down.minimumWidth, down.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_rate).setCompoundDrawables(null, null, down, null)
            desc = 0 // down
        }
        sort = 5
        sortSymbols(getTabShowList())
        requireView().findViewById<TextView>(R.id.tv_sort_rate).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    /**
     * Opens API binding; rapid repeat taps are dropped.
     */
    private fun onApiBindClick(v: View) {
        if (OtherUtils.isFastClick()) return
        startActivity(Intent(requireContext(), ApiBindActivity::class.java))
    }

    /**
     * Positions in this list are the values of type: 0 shows all, 1 pairs with loop 0, 2 pairs
     * with loop 1, 3 pairs whose coverStatus is "stop" (see getTabShowList). Picking the current
     * entry does nothing; a new one updates the header text and re-sorts the filtered tab list.
     */
    private fun initFilterPop() {
        val titleList: ArrayList<String> = ArrayList()
        titleList.add(getString(R.string.all))
        titleList.add(getString(R.string.strategy_loop))
        titleList.add(getString(R.string.strategy_one))
        titleList.add(getString(R.string.close_call))
        filterPopupWindow = ListPopupWindow(requireContext(), titleList) { pos ->
            if (pos != this@SymbolFragment.type) {
                this@SymbolFragment.type = pos
                view?.findViewById<TextView>(R.id.tv_type_filter)?.text = titleList[pos]
                sortSymbols(getTabShowList())
            }
        }
    }

    /**
     * Search results open details through launchStrategyDetails, which checks the exchange
     * connection and API key first. The empty-result view gets an empty click listener, which
     * makes it clickable so it takes taps instead of letting them reach views beneath it.
     */
    private fun initSearchView() {
        requireView().findViewById<RecyclerView>(R.id.recycler_search).layoutManager = LinearLayoutManager(requireContext())
        pairSearchAdapter = PairSearchAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_search).adapter = pairSearchAdapter
        pairSearchAdapter!!.setOnItemClickListener(object:PairSearchAdapter.OnItemClickListener{
            override fun onItemClick(position: Int, symbol: SymbolsBean) {
                //进入详情
                launchStrategyDetails(symbol)
            }
        })
        requireView().findViewById<View>(R.id.view_search_empty).setOnClickListener { }
    }

    /**
     * Quote assets sit in a horizontal strip; a tap switches the whole page to that quote asset.
     */
    private fun initQuoteView() {
        requireView().findViewById<RecyclerView>(R.id.recycler_quote).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        quoteAdapter = QuoteAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_quote).adapter = quoteAdapter
        quoteAdapter!!.setOnItemClickListener(object: QuoteAdapter.OnItemClickListener {
            // Switching quote asset clears the selection, updates the logo (or clears it when no
            // icon exists for that asset) and empties openSymbolList, so the list shows empty
            // until symbols(true) returns pairs for the new asset. The balance is reloaded as
            // well, since exchangeBalance sends quoteAsset.
            override fun onItemClick(position: Int, asset: String) {
                adapter?.clearCheck()
                view?.findViewById<TextView>(R.id.tv_check_all)?.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected), null, null, null)
                quoteAsset = asset
                val logo = AppUtil.getQuoteIconResId(quoteAsset)
                if (logo != null) {
                    view?.findViewById<ImageView>(R.id.ic_coin_logo)?.setImageResource(logo)
                } else {
                    view?.findViewById<ImageView>(R.id.ic_coin_logo)?.setImageDrawable(null)
                }
                openSymbolList.clear()
                sortSymbols(getTabShowList())
                symbols(true)
                exchangeBalance(false)
            }
        })
        refreshQuotes()
    }

    /**
     * Reads the exchange's quote assets from SystemCenter; with none, a single USDT entry is used
     * so the strip is never empty. The first entry always becomes quoteAsset, so each call resets
     * the user's pick. quoteAdapter must already exist.
     */
    private fun refreshQuotes() {
        val quotes = SystemCenter.getInstance().getQuoteList(exchange)
        val quoteBeans = mutableListOf<QuoteBean>()
        if (quotes.isEmpty()) {
            quoteBeans.add(QuoteBean("USDT", exchange, "15"))
        } else {
            quoteBeans.addAll(quotes)
        }
        quoteAsset = quoteBeans[0].quote
        quoteAdapter!!.setData(quoteBeans)
        val logo = AppUtil.getQuoteIconResId(quoteAsset)
        if (logo != null) {
            view?.findViewById<ImageView>(R.id.ic_coin_logo)?.setImageResource(logo)
        } else {
            view?.findViewById<ImageView>(R.id.ic_coin_logo)?.setImageDrawable(null)
        }
    }

    /**
     * Three outcomes: with no exchange connection at all RequiredLoadingActivity opens; with a
     * connection but no API key for the pair's own exchange a dialog offers binding; otherwise the
     * details screen opens. The key check uses item.exchange, not the fragment's exchange.
     */
    private fun launchStrategyDetails(item: SymbolsBean) {
        if (!UserInfo.getInstance().isExchangeConnect) {
            startActivity(Intent(requireContext(), RequiredLoadingActivity::class.java))
        } else {
            val apiInfo = ExchangeInfo.getInstance().getExchangeApi(item.exchange)
            val isConnected = !apiInfo?.apiKey.isNullOrEmpty()
            if (!isConnected) {
                val text = AppUtil.getExchangeStr(requireContext(), item.exchange)
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    String.format(getString(R.string.required_api_continue), text),
                    getString(R.string.later),
                    getString(R.string.go_connect),
                    {
                        startActivity(Intent(requireContext(), ApiBindActivity::class.java))
                    }
                ).show()
            } else {
                StrategyDetailsActivity.start(requireContext(), item.exchange, item)
            }
        }
    }

    /**
     * Builds the batch panel as three ViewPager2 pages of action names: TRADE_SETTING, CLEARANCE,
     * START and STOP; then ONE_SHOT, CYCLE, START_COVER and STOP_COVER; then START_PRICE. Every
     * action first requires at least one checked row, and several then narrow the selection to the
     * rows the action would change.
     */
    private fun initBatchView() {
        // 分批操作: switches the list into check mode and shows the batch actions; each action
        // checks the selection itself.
        requireView().findViewById<TextView>(R.id.tv_batch).setOnClickListener {
            toggleBatchView(it)
        }
        val viewPagerDataList = ArrayList<ArrayList<String>>()

        val strategyList = ArrayList<String>()
        strategyList.add(BatchSetting.TRADE_SETTING.name)
        strategyList.add(BatchSetting.CLEARANCE.name)
        strategyList.add(BatchSetting.START.name)
        strategyList.add(BatchSetting.STOP.name)
        viewPagerDataList.add(strategyList)

        val coverList = ArrayList<String>()
        coverList.add(BatchSetting.ONE_SHOT.name)
        coverList.add(BatchSetting.CYCLE.name)
        coverList.add(BatchSetting.START_COVER.name)
        coverList.add(BatchSetting.STOP_COVER.name)

        viewPagerDataList.add(coverList)

        val priceList = ArrayList<String>()
        priceList.add(BatchSetting.START_PRICE.name)
        viewPagerDataList.add(priceList)

        requireView().findViewById<LinearLayout>(R.id.ll_indicator).removeAllViews()
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // One indicator image per page, with only the first enabled at start;
        // PageIndicatorListener gets the page list and this fragment.
        val size = viewPagerDataList.size
        if (size > 0) {
            for (i in 0 until size) {
                val imageView = ImageView(requireContext())
                imageView.setImageResource(R.drawable.bg_rect_indicator)
                //默认第一位选中
                imageView.isEnabled = i == 0
                requireView().findViewById<LinearLayout>(R.id.ll_indicator).addView(imageView, layoutParams)
            }
        }
        val adapter = BatchSettingPageAdapter(requireContext(), viewPagerDataList)
        requireView().findViewById<ViewPager2>(R.id.pager_batch).adapter = adapter
        adapter.setOnItemClickListener(object : BatchSettingPageAdapter.OnItemClickListener {
            override fun onItemClick(name: String) {
                // Opens strategy settings for every checked pair, with no status check.
                if (BatchSetting.TRADE_SETTING.name == name) {
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    var symbolList = ArrayList<String>()
                    for (item in symbols) {
                        symbolList.add(item.symbol)
                    }
                    StrategySetActivity.start(requireContext(), null, exchange, symbolList)
                    return
                }
                // Only checked pairs holding a positive tradeQty are kept; checkSymbolStartEnable
                // then runs its lookup and hands the result to SellConflictAction built with that
                // filtered list.
                if (BatchSetting.CLEARANCE.name == name) {
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    //过滤无仓位的
                    val datas = ArrayList<SymbolsBean>()
                    for (itemCheck in symbols) {
                        if (!itemCheck.tradeQty.isNullOrEmpty() && itemCheck.tradeQty.toDouble() > 0) {
                            datas.add(itemCheck)
                        }
                    }
                    checkSymbolStartEnable(datas, SellConflictAction(this@SymbolFragment, datas))
                    return
                }
                // Checks run in a fixed order and stop at the first failure: expired membership
                // opens the renewal dialog, an invalid membership or no exchange connection opens
                // RequiredLoadingActivity, a missing API key for this exchange offers binding, and
                // only then does an empty selection show a toast. An expired user therefore sees
                // the dialog even with nothing checked.
                if (BatchSetting.START.name == name) {
                    val userBean = UserInfo.getInstance().getUserBean()
                    if (userBean?.isMembershipExpired() == true) {
                        val expiredDialog = ExpiredDialog(requireContext(), OpenRequiredLoadingAction(this@SymbolFragment))
                        expiredDialog.show()
                        return
                    }
                    if (userBean != null && !userBean.isMembershipValid()) {
                        this@SymbolFragment.startActivity(
                            Intent(
                                requireContext(),
                                RequiredLoadingActivity::class.java
                            )
                        )
                        return
                    }
                    val userInfo = UserInfo.getInstance()
                    if (!userInfo.isExchangeConnect()) {
                        startActivity(
                            Intent(
                                requireContext(),
                                RequiredLoadingActivity::class.java
                            )
                        )
                        return
                    }
                    val exchangeInfo = ExchangeInfo.getInstance()
                    val exchangeApi = exchangeInfo.getExchangeApi(exchange)
                    if (exchangeApi?.apiKey.isNullOrEmpty()) {
                        val exchangeStr = AppUtil.getExchangeStr(requireContext(), exchange)
                        var message = getString(R.string.required_api_continue)
                        message = String.format(message, exchangeStr)
                        val newAlertDialog = NewAlertDialog(
                            requireContext(),
                            getString(R.string.action_required),
                            message,
                            getString(R.string.later),
                            getString(R.string.go_connect),
                            OpenApiBindAction(this@SymbolFragment)
                        )
                        newAlertDialog.show()
                        return
                    }
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    // One checked pair with an empty setStatus refuses the whole start with the
                    // trade-settings tip; otherwise only pairs whose setStatus is "stop" go on, so
                    // pairs already started are not sent again.
                    var isEnable = true
                    var tempList = ArrayList<SymbolsBean>()
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus.isNullOrEmpty()) {
                            isEnable = false
                            break
                        }
                        if (symbolsBean.setStatus == "stop") {
                            tempList.add(symbolsBean)
                        }
                    }
                    if (!isEnable) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.trade_set_tips)
                        )
                        return
                    }
                    checkSymbolStartEnable(tempList, StartConflictAction(this@SymbolFragment, tempList))
                    return
                }
                // Only checked pairs whose setStatus is "start" are stopped, after a confirmation;
                // if none of them is running, confirming just closes the dialog without a request.
                if (BatchSetting.STOP.name == name) {
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    var startList = ArrayList<SymbolsBean>()
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus == "start") {
                            startList.add(symbolsBean)
                        }
                    }
                    showAlertDialog(resources.getString(R.string.strategy_stop_tip)) { di, which ->
                        di.dismiss()
                        if (startList.isNotEmpty()) {
                            tradeStopBatch(startList)
                        }
                    }
                    return
                }
                // ONE_SHOT sends loop 1 for checked pairs whose loop is 0, and CYCLE below sends
                // loop 0 for pairs whose loop is 1. An empty setStatus on any checked pair blocks
                // either action.
                if (BatchSetting.ONE_SHOT.name == name) {
                    val symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    var isEnable = true
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus.isNullOrEmpty()) {
                            isEnable = false
                            break
                        }
                    }
                    if (!isEnable) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.trade_set_tips)
                        )
                        return
                    }
                    //过滤跟当前状态相同的
                    var lists = ArrayList<SymbolsBean>()
                    for (symbolsBean in symbols) {
                        if (!symbolsBean.setStatus.isNullOrEmpty() && symbolsBean.loop == 0) {
                            lists.add(symbolsBean)
                        }
                    }
                    setLoopBatch(lists, 1)
                    return
                }
                if (BatchSetting.CYCLE.name == name) {
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    var isEnable = true
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus.isNullOrEmpty()) {
                            isEnable = false
                            break
                        }
                    }
                    if (!isEnable) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.trade_set_tips)
                        )
                        return
                    }
                    //过滤跟当前状态相同的
                    var lists = ArrayList<SymbolsBean>()
                    for (symbolsBean in symbols) {
                        if (!symbolsBean.setStatus.isNullOrEmpty() && symbolsBean.loop == 1) {
                            lists.add(symbolsBean)
                        }
                    }
                    setLoopBatch(lists, 0)
                    return
                }
                // Cover on and off apply to every checked pair after a confirmation, with no
                // status filtering; coverStatus receives "start" here and "stop" in STOP_COVER.
                if (BatchSetting.START_COVER.name == name) {
                    val symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    showAlertDialog(resources.getString(R.string.open_call_tips)) { di, which ->
                        di.dismiss()
                        coverStatus(symbols, "start")
                    }
                    return
                }
                if (BatchSetting.STOP_COVER.name == name) {
                    val symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    showAlertDialog(resources.getString(R.string.close_call_tips)) { di, which ->
                        di.dismiss()
                        coverStatus(symbols, "stop")
                    }
                    return
                }
                // After the same setStatus check, StartLossDialog is shown with a
                // StartLossCallback holding the checked pairs.
                if (BatchSetting.START_PRICE.name == name) {
                    val symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    var isEnable = true
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus.isNullOrEmpty()) {
                            isEnable = false
                            break
                        }
                    }
                    if (!isEnable) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.trade_set_tips)
                        )
                        return
                    }
                    var startLossDialog = StartLossDialog(requireContext(), StartLossCallback(this@SymbolFragment, symbols))
                    startLossDialog.show()
                    return
                }
            }
        })
        requireView().findViewById<ViewPager2>(R.id.pager_batch)
            .registerOnPageChangeCallback(PageIndicatorListener(viewPagerDataList, this)) // 指示器跟随当前页

        // Checks or unchecks every row; the icon follows the adapter's check-all state.
        requireView().findViewById<TextView>(R.id.tv_check_all).setOnClickListener {
            toggleCheckAll(it)
        }
    }

    /**
     * Public reload hook: reloads the pairs with the loading dialog, but only while this page is
     * marked visible.
     */
    fun resume() {
        if (isFragmentVisible) {
            symbols(true)
        }
    }

    /**
     * The adapter flips its check mode first and the fragment reads the new mode back. Entering
     * check mode clears old checks, resets the icon and shows the batch panel; leaving it hides
     * the panel. Both branches need the view because of the !!.
     */
    private fun toggleBatchView(view: View) {
        // 分批操作
        adapter?.setCheck()
        val check = adapter != null && adapter!!.getCheck()
        if (check) { //已经是选择分批
            adapter?.clearCheck()
            this.view?.findViewById<TextView>(R.id.tv_check_all)?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                null,
                null,
                null
            )
            this.view?.findViewById<LinearLayout>(R.id.ll_batch)!!.visibility = View.VISIBLE
        } else {
            this.view?.findViewById<LinearLayout>(R.id.ll_batch)!!.visibility = View.GONE
        }
    }

    /**
     * The adapter toggles its check-all state, and the icon is chosen from the state it reports
     * afterwards.
     */
    private fun toggleCheckAll(view: View) {
        //全选
        adapter?.checkAll()
        if (adapter != null && adapter!!.getCheckAll()) {
            this.view?.findViewById<TextView>(R.id.tv_check_all)!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_selected),
                null,
                null,
                null
            )
        } else {
            this.view?.findViewById<TextView>(R.id.tv_check_all)!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                null,
                null,
                null
            )
        }
    }


    /**
     * Confirmation dialog shared by the batch actions: Cancel passes no listener and just closes,
     * Confirm runs listener.
     */
    internal fun showAlertDialog(msg: String, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(requireContext())
            .setMessage(msg)
            .setNegativeButton(resources.getString(R.string.cancel), null)
            .setPositiveButton(resources.getString(R.string.confirm), listener)
            .show()
    }

    /**
     * Marks this page shown or hidden. Showing it reloads the pairs, which also reopens the ticker
     * socket, and loads the balance when the balance row is hidden but a key exists; hiding it
     * closes the socket. Before the view is created only the flag changes.
     */
    fun setVisible(visible: Boolean) {
        isFragmentVisible = visible
        if (isViewCreated) {

            if (isFragmentVisible) {
                symbols(true)
                val balance = view?.findViewById<LinearLayout>(R.id.ll_balance)
                // 余额区域隐藏时，且已配置 API，才请求余额
                if (balance?.visibility == View.GONE) {
                    val exchangeApi = ExchangeInfo.getInstance().getExchangeApi(exchange)
                    // The same apiKey test exchangeBalance makes, so this request ends in the
                    // balance row rather than the bind hint.
                    if (exchangeApi?.apiKey != null) {
                        exchangeBalance(false)
                    }
                }
            } else {
                stopWebSocket()
            }
        }
    }

    /**
     * The socket closes on every stop; it reopens only through a later symbols() success, tab
     * change or host event while the page is visible.
     */
    override fun onStop() {
        stopWebSocket()
        super.onStop()
    }

    /**
     * Releases the bus subscription from initObservable so events no longer reach this fragment.
     */
    override fun onDestroy() {
        observable?.let {
            RxBus.getInstance().unregister(RxBusBean::class.java, it)
        }
        super.onDestroy()
    }

    /** 获取当前页面用于显示的列表 */
    internal fun getTabShowList(): List<SymbolsBean> {
        // Builds the displayed list from openSymbolList: pairs with status "open" on this exchange
        // that pass the type filter, then split by tab, with tab 0 taking pairs whose type is not
        // "senior" and tab 1 taking "senior" ones. Example: type 2 on tab 0 keeps a pair with loop
        // 1 and type "normal" and drops one with loop 0. With no tab layout the index is null and
        // nothing is added; duplicates are skipped through contains.
        val tabLayout = view?.findViewById<TabLayout>(R.id.tab_layout)
        //当前选中tab
        val index = tabLayout?.selectedTabPosition
        // 0:非 senior，1:senior
        val list = mutableListOf<SymbolsBean>()
        if (openSymbolList.isNotEmpty()) {
            // 默认不做额外筛选
            var filterStatus: ((SymbolsBean) -> Boolean) = {
                true
            }
            // type 0, and any value outside 1 to 3, keeps the always-true filter.
            when (type) {
                1 -> {
                    filterStatus = { item -> item.loop == 0 }
                }
                2 -> {
                    filterStatus = { item -> item.loop == 1 }
                }
                3 -> {
                    filterStatus = { item -> item.coverStatus == "stop" }
                }
            }
            for (item in openSymbolList) {
                // 从启用的币对中筛选
                if (item.status == "open" && item.exchange == exchange && filterStatus.invoke(item) && !list.contains(
                        item
                    )
                ) {
                    if (index == 1 && item.type == "senior") {
                        list.add(item)
                    } else if (index == 0 && item.type != "senior") {
                        list.add(item)
                    }
                }
            }

        }
        return list
    }

    // 清空已选中排序
    private fun clearSortSelected() { // 0:默认，1:量，2:价，3:涨幅，4:盈利，5:盈利率
        // Greys every sort header and resets the four direction arrows to the neutral icon; each
        // sort handler then highlights its own header.
        view?.findViewById<TextView>(R.id.tv_sort_def)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_vol)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_price)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_chg)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_profit)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_rate)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        // One drawable instance serves all four headers, with bounds set once because
        // setCompoundDrawables uses the bounds as they are.
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_normal)
        drawable?.setBounds(
            0,
            0,
            drawable.minimumWidth,
            drawable.minimumHeight
        )
        view?.findViewById<TextView>(R.id.tv_sort_price)!!
            .setCompoundDrawables(null, null, drawable, null)
        view?.findViewById<TextView>(R.id.tv_sort_chg)!!
            .setCompoundDrawables(null, null, drawable, null)
        view?.findViewById<TextView>(R.id.tv_sort_profit)!!
            .setCompoundDrawables(null, null, drawable, null)
        view?.findViewById<TextView>(R.id.tv_sort_rate)!!
            .setCompoundDrawables(null, null, drawable, null)
    }

    /**
     * Every list reaches the screen through here: it is stored in showList, which all sortSymbol*
     * methods read, ordered by sort and given to the adapter, and an empty input swaps the list
     * for the empty view. Values of sort outside 1 to 5 use the default grouping.
     */
    internal fun sortSymbols(showList: List<SymbolsBean>) {
        this.showList = showList
        val list: List<SymbolsBean> = when (sort) {
            1 -> {
                sortSymbolVol()
            }
            2 -> {
                sortSymbolPrice()
            }
            3 -> {
                sortSymbolChg()
            }
            4 -> {
                sortSymbolProfit()
            }
            5 -> {
                sortSymbolRate()
            }
            else -> {
                sortSymbolDef()
            }
        }
        adapter?.setData(list)
        if (showList.isEmpty()) {
            view?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.recycler_view)?.visibility = View.GONE
        } else {
            view?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.GONE
            view?.findViewById<RecyclerView>(R.id.recycler_view)?.visibility = View.VISIBLE
        }
    }

    /**
     * Groups without reordering inside a group: running with a position, running without, other
     * with a position, other without. Example with setStatus/tradeQty: [stop/0, start/2, start/0,
     * stop/5] becomes [start/2, start/0, stop/5, stop/0].
     */
    private fun sortSymbolDef(): List<SymbolsBean> {
        val list1 = mutableListOf<SymbolsBean>()
        val list2 = mutableListOf<SymbolsBean>()
        val list3 = mutableListOf<SymbolsBean>()
        val list4 = mutableListOf<SymbolsBean>()
        for (item in showList) {
            val boolean = item.setStatus == "start"
            // 有持仓
            val hasHold = !item.tradeQty.isNullOrEmpty() && item.tradeQty.toDouble() > 0
            if (boolean) {
                if (hasHold) {
                    list1.add(item)
                } else {
                    list2.add(item)
                }
            } else {
                if (hasHold) {
                    list3.add(item)
                } else {
                    list4.add(item)
                }
            }
        }
        val list = mutableListOf<SymbolsBean>()
        list.addAll(list1)
        list.addAll(list2)
        list.addAll(list3)
        list.addAll(list4)
        return list
    }

    /**
     * Only pairs whose setStatus is "start" are ordered, by position value; the rest follow in
     * their incoming order. Example: price 2.5 and quantity 4 give 10.0, which comes before 8.0
     * when desc is 0.
     */
    private fun sortSymbolVol(): List<SymbolsBean> {
        val all = mutableListOf<SymbolsBean>()
        val list = mutableListOf<SymbolsBean>()
        for (item in showList) {
            val contains = item.setStatus == "start"
            if (contains) {
                all.add(item)
            } else {
                list.add(item)
            }
        }

        // Missing price or quantity gives 0.0; the product is taken in BigDecimal and only then
        // reduced to Double for comparing.
        fun getVolume(item: SymbolsBean): Double {
            val marketBean = ExchangeInfo.getInstance().getMarketBean(exchange, item.symbol)
            val lastPrice = marketBean?.lastPrice
            val tradeQty = item.tradeQty
            var vol = 0.0
            if (!lastPrice.isNullOrEmpty() && !tradeQty.isNullOrEmpty()) {
                vol = lastPrice.toBigDecimal().multiply(tradeQty.toBigDecimal()).toDouble()
            }
            return vol
        }

        if (desc == 0) {
            if (all.size > 1) {
                all.sortByDescending {
                    getVolume(it)
                }
            }
        } else {
            if (all.size > 1) {
                all.sortBy {
                    getVolume(it)
                }
            }
        }
        all.addAll(list)
        return all
    }

    /* 排序：根据价格排序 */
    private fun sortSymbolPrice(): List<SymbolsBean> {
        // Returns a sorted copy of showList. For desc 0 the comparator compares o1's price against
        // o's, which reverses the natural order and puts the highest price first; desc 1 compares
        // in natural order. Missing prices count as 0.0, so they end up last when descending and
        // first when ascending, and running and other pairs stay mixed, unlike the volume, profit
        // and rate orders.
        return if (desc == 0) {
            //从大到小排序
            showList.sortedWith { o, o1 ->
                val lastPrice =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o1.symbol)?.lastPrice
                val nextLastPrice =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o.symbol)?.lastPrice
                compareValues(
                    if (lastPrice.isNullOrEmpty()) 0.0 else lastPrice.toDouble(),
                    if (nextLastPrice.isNullOrEmpty()) 0.0 else nextLastPrice.toDouble()
                )
            }

        } else {
            //从小到大
            showList.sortedWith { o, o1 ->
                val lastPrice =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o.symbol)?.lastPrice
                val nextLastPrice =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o1.symbol)?.lastPrice
                compareValues(
                    if (lastPrice.isNullOrEmpty()) 0.0 else lastPrice.toDouble(),
                    if (nextLastPrice.isNullOrEmpty()) 0.0 else nextLastPrice.toDouble()
                )
            }
        }
    }

    /* 排序：根据涨跌幅排序 */
    private fun sortSymbolChg(): List<SymbolsBean> {
        // Same scheme as the price order using dayZdf; a missing value counts as 0.0 and so sorts
        // between positive and negative values.
        return if (desc == 0) {
            //从大到小排序
            showList.sortedWith { o, o1 ->
                val dayZdf = ExchangeInfo.getInstance().getMarketBean(exchange, o1.symbol)?.dayZdf
                val nextDayZdf =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o.symbol)?.dayZdf
                compareValues(
                    if (dayZdf.isNullOrEmpty()) 0.0 else dayZdf.toDouble(),
                    if (nextDayZdf.isNullOrEmpty()) 0.0 else nextDayZdf.toDouble()
                )
            }

        } else {
            //从小到大
            showList.sortedWith { o, o1 ->
                val dayZdf = ExchangeInfo.getInstance().getMarketBean(exchange, o.symbol)?.dayZdf
                val nextDayZdf =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o1.symbol)?.dayZdf
                compareValues(
                    if (dayZdf.isNullOrEmpty()) 0.0 else dayZdf.toDouble(),
                    if (nextDayZdf.isNullOrEmpty()) 0.0 else nextDayZdf.toDouble()
                )
            }
        }
    }

    /**
     * Orders only running pairs by (lastPrice − avgPrice) × tradeQty and appends the others in
     * their incoming order. A missing price or zero quantity gives 0. Example: avgPrice 100,
     * tradeQty 2 and lastPrice 110 give 20.0, while lastPrice 95 gives −10.0, so with desc 0 the
     * first pair comes first.
     */
    private fun sortSymbolProfit(): List<SymbolsBean> {
        val start: MutableList<SymbolsBean> = mutableListOf()
        val stop: MutableList<SymbolsBean> = mutableListOf()
        showList.forEach {
            if (it.setStatus == "start") {
                start.add(it)
            } else {
                stop.add(it)
            }
        }

        if (desc == 0) {
            //从大到小排序
            start.apply {
                if (this.size > 1) {
                    // Assigning o1 to bean and o to otherBean reverses the comparison, which
                    // yields descending order; the ascending branch below keeps them in order.
                    this.sortWith { o, o1 ->
                        val bean = o1
                        val otherBean = o
                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val avgPrice = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
                        val lastPrice = ExchangeInfo.getInstance().getMarketBean(
                            exchange, bean.symbol
                        )?.lastPrice ?: "0"
                        val qty = if (bean.tradeQty.isNullOrEmpty()) "0" else bean.tradeQty

                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val otherAvgPrice = if (otherBean.avgPrice.isNullOrEmpty()) "0" else otherBean.avgPrice
                        val otherMarketBean = ExchangeInfo.getInstance().getMarketBean(
                            exchange, otherBean.symbol
                        )
                        val otherQty = if (otherBean.tradeQty.isNullOrEmpty()) "0" else otherBean.tradeQty
                        compareValues(
                            if (lastPrice.toDouble() == 0.0 || qty.toDouble() == 0.0) 0.0
                            else BigDecimal(lastPrice).subtract(BigDecimal(avgPrice)).multiply(BigDecimal(qty))
                                .toDouble(),
                            if ((otherMarketBean?.lastPrice ?: "0").toDouble() == 0.0 || otherQty.toDouble() == 0.0) 0.0
                            else BigDecimal((otherMarketBean?.lastPrice
                                ?: "0")).subtract(BigDecimal(otherAvgPrice)).multiply(BigDecimal(otherQty))
                                .toDouble()
                        )
                    }
                }
            }
        } else {
            //从小到大
            start.apply {
                if (this.size > 1) {
                    this.sortWith { o, o1 ->
                        val bean = o
                        val otherBean = o1
                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val avgPrice = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
                        val lastPrice = ExchangeInfo.getInstance().getMarketBean(
                            exchange, bean.symbol
                        )?.lastPrice ?: "0"
                        val qty = if (bean.tradeQty.isNullOrEmpty()) "0" else bean.tradeQty

                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val otherAvgPrice = if (otherBean.avgPrice.isNullOrEmpty()) "0" else otherBean.avgPrice
                        val otherMarketBean = ExchangeInfo.getInstance().getMarketBean(
                            exchange, otherBean.symbol
                        )
                        val otherQty = if (otherBean.tradeQty.isNullOrEmpty()) "0" else otherBean.tradeQty
                        compareValues(
                            if (lastPrice.toDouble() == 0.0 || qty.toDouble() == 0.0) 0.0
                            else BigDecimal(lastPrice).subtract(BigDecimal(avgPrice)).multiply(BigDecimal(qty))
                                .toDouble(),
                            if ((otherMarketBean?.lastPrice ?: "0").toDouble() == 0.0 || otherQty.toDouble() == 0.0) 0.0
                            else BigDecimal((otherMarketBean?.lastPrice
                                ?: "0")).subtract(BigDecimal(otherAvgPrice)).multiply(BigDecimal(otherQty))
                                .toDouble()
                        )

                    }
                }
            }
        }

        return mutableListOf<SymbolsBean>().apply {
            addAll(start)
            addAll(stop)
        }
    }

    /**
     * Orders running pairs by rate = profit / cost, with cost = avgPrice × tradeQty and profit =
     * (lastPrice − avgPrice) × tradeQty. Example: avgPrice 100, tradeQty 2, lastPrice 110 give
     * cost 200, profit 20 and rate 0.1000. Zero cost gives rate 0 and a missing price gives profit
     * 0; other pairs follow in their incoming order.
     */
    private fun sortSymbolRate(): List<SymbolsBean> {
        val start: MutableList<SymbolsBean> = mutableListOf()
        val stop: MutableList<SymbolsBean> = mutableListOf()
        showList.forEach {
            if (it.setStatus == "start") {
                start.add(it)
            } else {
                stop.add(it)
            }
        }
        if (desc == 0) {
            //从大到小排序
            start.apply {
                if (this.size > 1) {
                    this.sortWith { o, o1 ->
                        val bean = o1
                        val otherBean = o
                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val avgPrice = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
                        val qty = if (bean.tradeQty.isNullOrEmpty()) "0" else bean.tradeQty
                        val lastPrice = ExchangeInfo.getInstance().getMarketBean(
                            exchange, bean.symbol
                        )?.lastPrice ?: "0"
                        val cost = BigDecimal(avgPrice).multiply(BigDecimal(qty))
                        val profit =
                            if (lastPrice.toDouble() == 0.0) BigDecimal("0") else BigDecimal(lastPrice).subtract(
                                BigDecimal(avgPrice)
                            ).multiply(BigDecimal(qty))
                        // Four decimals with RoundingMode.DOWN truncate toward zero, so 1/3
                        // becomes 0.3333 and −1/3 becomes −0.3333; the fixed scale also keeps
                        // divide from throwing on a non-terminating quotient.
                        val rate =
                            if (cost.toDouble() == 0.0) 0.0 else profit.divide(
                                cost,
                                4,
                                RoundingMode.DOWN
                            ).toDouble()

                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val otherAvgPrice = if (otherBean.avgPrice.isNullOrEmpty()) "0" else otherBean.avgPrice
                        val otherQty = if (otherBean.tradeQty.isNullOrEmpty()) "0" else otherBean.tradeQty
                        val otherLastPrice = ExchangeInfo.getInstance().getMarketBean(
                            exchange, otherBean.symbol
                        )?.lastPrice ?: "0"
                        val otherCost = BigDecimal(otherAvgPrice).multiply(BigDecimal(otherQty))
                        val otherProfit = if (otherLastPrice.toDouble() == 0.0) BigDecimal("0") else BigDecimal(
                            otherLastPrice
                        ).subtract(BigDecimal(otherAvgPrice)).multiply(BigDecimal(otherQty))
                        compareValues(
                            rate, if (otherCost.toDouble() == 0.0) 0.0 else otherProfit.divide(
                                otherCost, 4, RoundingMode.DOWN
                            ).toDouble()
                        )
                    }
                }
            }


        } else {
            //从小到大
            start.apply {
                if (this.size > 1) {
                    this.sortWith { o, o1 ->
                        val bean = o
                        val otherBean = o1
                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val avgPrice = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
                        val qty = if (bean.tradeQty.isNullOrEmpty()) "0" else bean.tradeQty
                        val lastPrice = ExchangeInfo.getInstance().getMarketBean(
                            exchange, bean.symbol
                        )?.lastPrice ?: "0"
                        val cost = BigDecimal(avgPrice).multiply(BigDecimal(qty))
                        val profit =
                            if (lastPrice.toDouble() == 0.0) BigDecimal("0") else BigDecimal(lastPrice).subtract(
                                BigDecimal(avgPrice)
                            ).multiply(BigDecimal(qty))
                        val rate =
                            if (cost.toDouble() == 0.0) 0.0 else profit.divide(
                                cost,
                                4,
                                RoundingMode.DOWN
                            ).toDouble()

                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val otherAvgPrice = if (otherBean.avgPrice.isNullOrEmpty()) "0" else otherBean.avgPrice
                        val otherQty = if (otherBean.tradeQty.isNullOrEmpty()) "0" else otherBean.tradeQty
                        val otherLastPrice = ExchangeInfo.getInstance().getMarketBean(
                            exchange, otherBean.symbol
                        )?.lastPrice ?: "0"
                        val otherCost = BigDecimal(otherAvgPrice).multiply(BigDecimal(otherQty))
                        val otherProfit = if (otherLastPrice.toDouble() == 0.0) BigDecimal("0") else BigDecimal(
                            otherLastPrice
                        ).subtract(BigDecimal(otherAvgPrice)).multiply(BigDecimal(otherQty))
                        compareValues(
                            rate, if (otherCost.toDouble() == 0.0) 0.0 else otherProfit.divide(
                                otherCost, 4, RoundingMode.DOWN
                            ).toDouble()
                        )
                    }
                }
            }
        }

        return mutableListOf<SymbolsBean>().apply {
            addAll(start)
            addAll(stop)
        }
    }

    /**
     * Shows either the balance row or the bind-API hint depending on whether a key exists, then
     * asks the server for quoteAsset's balance. Only a manual refresh more than 600 000 ms (ten
     * minutes) after the last network load asks for "network"; everything else asks for "local".
     * lastNetExchangeUpdate starts at 0, so the first manual refresh reaches the network and a
     * second one five minutes later reads "local".
     */
    private fun exchangeBalance(isManual: Boolean = false) {
        val exchangeApi = ExchangeInfo.instance.getExchangeApi(exchange)
        if (exchangeApi?.apiKey == null) {
            requireView().findViewById<LinearLayout>(R.id.ll_balance).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_error_tips).visibility = View.VISIBLE
            val message = AppUtil.getExchangeStr(requireContext(), exchange)
            requireView().findViewById<TextView>(R.id.tv_api_error).text =
                getString(R.string.bind_apikey_message, message)
            return
        }
        requireView().findViewById<LinearLayout>(R.id.ll_balance).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_error_tips).visibility = View.GONE

        showLoadingDialog()

        // 手动刷新且距上次网络刷新超过10分钟时才从网络获取，否则取本地数据
        val type = if (isManual && System.currentTimeMillis() - lastNetExchangeUpdate > 10 * 60 * 1000) {
            "network"
        } else {
            "local"
        }
        HttpManager.apiService.exchangeBalance(exchange, quoteAsset, type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // Set in doFinally, so a failed network load also starts the ten-minute wait.
                if (type == "network") lastNetExchangeUpdate = System.currentTimeMillis()
            }
            .subscribe(object :
                ResponseObserver<ExchangeBalanceBean>() {
                override fun onSuccess(t: ExchangeBalanceBean?) {
                    requireView().findViewById<LinearLayout>(R.id.ll_balance).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_error_tips).visibility = View.GONE

                    // Reset first, so a response lacking the current quote asset shows 0 rather
                    // than the previous amount; the first matching entry's free amount is used.
                    balance = "0"
                    if (!t?.all.isNullOrEmpty()) {
                        for (item in t!!.all!!) {
                            if (item.asset == quoteAsset) {
                                balance = item.free
                                break
                            }
                        }
                    }
                    refreshBalance()
                }
            })
    }

    /**
     * Loads every pair of this exchange for quoteAsset and drives the screen: it rebuilds
     * openSymbolList from pairs whose status is "open" on this exchange, derives the tab list,
     * refreshes showSymbolList, restarts the ticker socket when visible and hands the list to
     * sortSymbols. A null or empty response leaves openSymbolList empty, which shows the empty
     * view.
     */
    fun symbols(showLoading: Boolean) {
        if (showLoading) showLoadingDialog()
        HttpManager.apiService.symbols(exchange, null, "all", true, quoteAsset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object: ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(t: List<SymbolsBean>?, total: Int) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                    // The response is copied into a new ArrayList so the two sorts below work on a
                    // list this fragment owns.
                    val tSymbolList =
                        if (t.isNullOrEmpty().not()) arrayListOf<SymbolsBean>()
                        else null
                    if (!t.isNullOrEmpty() && tSymbolList != null) tSymbolList.addAll(t!!)

                    // 先按币种升序排序，再按排序值降序排序
                    if (tSymbolList != null && tSymbolList.size > 1) tSymbolList.sortWith(SymbolAscComparator())
                    // The second sort is stable, so the result is ordered by sort value descending
                    // and, within each sort value, by symbol ascending.
                    if (tSymbolList != null && tSymbolList.size > 1) tSymbolList.sortWith(SortDescComparator())

                    openSymbolList.clear()
                    if (!tSymbolList.isNullOrEmpty()) tSymbolList.forEach {
                        if (it.status == "open" && it.exchange == exchange) {
                            openSymbolList.add(it)
                        }
                    }

                    val list = getTabShowList()
                    showSymbolList.clear()
                    list.forEach {
                        showSymbolList.add(it.symbol)
                    }
                    if (isFragmentVisible) startWebSocket(showSymbolList)

                    sortSymbols(list)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false

                    Log.d("log_test", "symbol: error")
                }

            })
    }

    /**
     * Stops each given pair in one request of {exchange, symbol} objects; the observer receives a
     * reload of the pairs with the loading dialog as its callback.
     */
    private fun tradeStopBatch(list: List<SymbolsBean>) {
        showLoadingDialog()
        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            array.add(jo)
        }
        HttpManager.apiService.tradeStopBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(TradeStopBatchObserver { symbols(true) })
    }

    /**
     * Same stop request for plain symbol names; addBlock runs from an RxTimer one second after the
     * server reports success.
     */
    internal fun tradeStopBatch(list: List<String>, addBlock: () -> Unit) {
        showLoadingDialog()
        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it)
            array.add(jo)
        }
        HttpManager.apiService.tradeStopBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    RxTimer().timer(1 * 1000L, object : RxTimer.RxAction {
                        override fun action(number: Long) {
                            addBlock.invoke()
                        }
                    })
                }
            })
    }

    /**
     * Starts every given pair in one request. The batch dialog stays up 200 ms per pair without a
     * position, e.g. five such pairs give 1 000 ms, or until the request ends, whichever comes
     * first; with no such pairs no timer is started and only the request's end closes it.
     */
    internal fun tradeStart(list: List<SymbolsBean>) {
        // 无持仓数量的币种越多，批量提示显示越久
        val ll = mutableListOf<SymbolsBean>()
        list.forEach { s ->
            if (s.tradeQty.isNullOrEmpty() || s.tradeQty!!.toDouble() <= 0) {
                ll.add(s)
            }
        }

        val loadingTimeMills = ll.size * 200L
        showBatchLoadingDialog(loadingTimeMills)

        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            array.add(jo)
        }
        HttpManager.apiService.tradeStartBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { batchLoadingDialog?.dismiss() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The reload starts one second after success, with the swipe indicator forced
                    // on.
                    view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = true
                    RxTimer().timer(1 * 1000L, TradeStartTimerAction(this@SymbolFragment))
                }
            })
    }

    /**
     * Sends one profitBatch request carrying each pair's whole tradeQty as qty, with the same
     * fixed profitPrice, profitFull and profitDirect values for every entry. The dialog time is
     * 200 ms per pair, so three pairs give 600 ms, and SellAllTimerAction runs one second after
     * success.
     */
    internal fun sellAll(list: List<SymbolsBean>) {
        val loadingTimeMills = list.size * 200L
        showBatchLoadingDialog(loadingTimeMills)

        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            jo.addProperty("profitPrice", "0")
            jo.addProperty("qty", it.tradeQty)
            jo.addProperty("profitFull", "1")
            jo.addProperty("profitDirect", "0")
            array.add(jo)
        }
        HttpManager.apiService.profitBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { batchLoadingDialog?.dismiss() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    RxTimer().timer(1 * 1000L, SellAllTimerAction(this@SymbolFragment))
                }
            })
    }

    /**
     * Sends {symbols: [{exchange, symbol}...], loop: type}; the parameter type shadows the filter
     * field of the same name, so the request carries the parameter. SetLoopBatchObserver receives
     * the list, the value and this fragment.
     */
    private fun setLoopBatch(list: List<SymbolsBean>, type: Int) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        val symbols = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            symbols.add(jo)
        }
        jsonObject.add("symbols", symbols)
        jsonObject.addProperty("loop", type)
        HttpManager.apiService.setLoopBatch(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(SetLoopBatchObserver(list, type, this))
    }

    /**
     * Sets a start price per pair: lastPrice lowered by loss percent and truncated to the pair's
     * price digits. Example: lastPrice 50.00, loss "10", 2 digits gives 50 − 50 × 10 / 100 =
     * 45.00. An empty loss, a missing price or a negative result sends 0 for that pair, and the
     * value goes out as a Double.
     */
    internal fun setFirstPriceBatch(list: List<SymbolsBean>, loss: String) {
        showLoadingDialog()

        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            val lastPrice = if (loss.isEmpty()) {
                "0"
            } else {
                var lPrice = "0"
                val marketBean = ExchangeInfo.instance.getMarketBean(exchange, it.symbol)
                if (!marketBean?.lastPrice.isNullOrEmpty()) {
                    val scale = ExchangeInfo.instance.getPriceDigits(it.exchange, it.symbol)
                    val bigLastPrice = BigDecimal(marketBean!!.lastPrice)
                    // Dividing by 100 always has a finite decimal result, so divide needs no scale
                    // here; setScale then truncates to the pair's digits.
                    val d =
                        bigLastPrice.subtract(bigLastPrice.multiply(BigDecimal(loss)).divide(BigDecimal("100")))
                            .setScale(scale, RoundingMode.DOWN)
                    if (d.toDouble() < 0) {
                        lPrice = "0"
                    } else {
                        lPrice = d.toPlainString()
                    }
                }
                lPrice
            }
            jo.addProperty("firstPrice", lastPrice.toDouble())
            array.add(jo)
        }
        HttpManager.apiService.changeFirstPriceBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(requireContext(), requireContext().getString(R.string.set_success))
                }
            })
    }

    /**
     * Sends {symbols: [...], coverStatus} for the given pairs; CoverStatusObserver receives the
     * list and the new status.
     */
    private fun coverStatus(list: List<SymbolsBean>, coverStatus: String) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        val symbols = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            symbols.add(jo)
        }
        jsonObject.add("symbols", symbols)
        jsonObject.addProperty("coverStatus", coverStatus)
        HttpManager.apiService.coverStatusBatch(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(CoverStatusObserver(list, coverStatus, this))
    }

    /**
     * A new dialog is created on each call and stored in batchLoadingDialog; a duration of zero
     * starts no timer, leaving the request's doFinally to close it.
     */
    private fun showBatchLoadingDialog(loadingTimeMills: Long) {
        batchLoadingDialog = ProgressDialog(requireContext())
        batchLoadingDialog?.apply {
            setMessage(getString(R.string.batch_action_tips))
            setCancelable(false)
            show()
        }
        if (loadingTimeMills > 0) {
            RxTimer().timer(loadingTimeMills, object : RxTimer.RxAction {
                override fun action(number: Long) {
                    batchLoadingDialog?.dismiss()
                }
            })
        }
    }

    /**
     * Shows the exchange name and "quote：amount" from the balance field; when the eye icon is not
     * selected the amount becomes "--", otherwise it is formatted by
     * OtherUtils.numberFormatLocalMax with 6 and RoundingMode.DOWN.
     */
    private fun refreshBalance() {
        val name = AppUtil.getExchangeStr(requireContext(), exchange)

        val isShow = view?.findViewById<ImageView>(R.id.iv_eyes)!!.isSelected
        var balance: String? = balance
        if (isShow) {
            balance = OtherUtils.numberFormatLocalMax(balance, 6, RoundingMode.DOWN)
        } else {
            balance = "--"
        }
        view?.findViewById<TextView>(R.id.tv_exchange)!!.text = name
        view?.findViewById<TextView>(R.id.tv_balance)!!.text = "$quoteAsset：$balance"
    }

    //toggle eyes
    private fun infoSetting(eyes: String) {
        // Sends {"exchangeEyes": eyes} as a user setting and disables the eye icon until the
        // request ends, so a second toggle cannot start while one is in flight.
        val map = mutableMapOf<String, String>()
        map["exchangeEyes"] = eyes

        view?.findViewById<ImageView>(R.id.iv_eyes)!!.isEnabled = false
        MemberHttpManager.apiService
            .infoSetting(InfoRequest(map))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                view?.findViewById<ImageView>(R.id.iv_eyes)!!.isEnabled = true
            }
            // The cached user props are updated only after the server accepts the setting.
            .subscribe(InfoSettingObserver(eyes))

    }

    /**
     * check exchange symbols on start trading
     */
    private fun checkSymbolStartEnable(symbolList: List<SymbolsBean>, addBlock: (List<String>) -> Unit) {
        // Passes "all" where symbols() passes quoteAsset, so the lookup is not limited to the
        // current quote asset, plus the extra "start" argument.
        showLoadingDialog()
        HttpManager.apiService
            .symbols(exchange, null, "all", true, "all", "start")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            // The started pairs that share an asset with symbolList are handed to addBlock.
            .subscribe(SymbolStartEnableObserver(symbolList, addBlock, this))
    }

    /**
     * Hidden for the rest of the day on which the user closed it (TimeUtil.isToday on the stored
     * time, where 0 means never closed); otherwise shown only for an expired membership, with the
     * renew label.
     */
    private fun refreshExpireStatus() {
        val close_time = SPUtils.getInstance(UserInfo.instance.userBean?.id ?: "").getLong("sp_expire_close_time")
        if (close_time != 0L && TimeUtil.isToday(close_time)) {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
            return
        }
        //check expire
        val isExpired = UserInfo.instance.userBean?.isMembershipExpired == true
        if (isExpired) {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatTextView>(R.id.tv_more)?.text = getString(R.string.renew_now) + " >"
        } else {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
        }
    }

    /**
     * Chains two requests: first the "activate_cost" config, whose data string becomes
     * SystemCenter's activeFee (120 when empty), then the account list. The USDT balance is
     * compared with that fee; 150 against 120 counts as sufficient, 100 does not, and if several
     * USDT entries come back the last one wins.
     */
    internal fun checkBalanceForActivateWithFee(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.apiService
        apiService.sysConfig("activate_cost").flatMap {
            val fee = it.get("data").asString
            SystemCenter.instance.activeFee = if (fee.isNullOrEmpty()) "120" else fee

            apiService.account(UserInfo.instance.userBean?.id)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<MutableList<AccountBean>>() {
                override fun onSuccess(t: MutableList<AccountBean>?) {
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = (it.balance)
                        }
                    }
                    var activeFee = SystemCenter.instance.activeFee
                    if (activeFee.isNullOrEmpty()) {
                        activeFee = "120"
                    } else {
                        activeFee = SystemCenter.instance.activeFee
                    }
                    // BigDecimal comparison ignores scale, so "120.00" and "120" count as equal
                    // and meet the fee.
                    val balanceSufficient = balance.toBigDecimal() >= activeFee!!.toBigDecimal()
                    showActivateRequiredDialog(isActivate, balanceSufficient, activateToIntent)
                }
            })
    }


    /**
     * Same check without refreshing the fee: it uses the activeFee already in SystemCenter, or 120
     * when none is stored.
     */
    internal fun checkBalanceForActivate(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.apiService.account(UserInfo.instance.userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<MutableList<AccountBean>>() {
                override fun onSuccess(t: MutableList<AccountBean>?) {
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = (it.balance)
                        }
                    }

                    var activeFee = SystemCenter.instance.activeFee
                    if (activeFee.isNullOrEmpty()) {
                        activeFee = "120"
                    } else {
                        activeFee = SystemCenter.instance.activeFee
                    }
                    val balanceSufficient = balance.toBigDecimal() >= activeFee!!.toBigDecimal()
                    showActivateRequiredDialog(isActivate, balanceSufficient, activateToIntent)
                }
            })
    }

    /**
     * Four outcomes: with isActivate true it goes straight to ActivateActivity when the balance
     * covers the fee, otherwise to DepositActivity in "VERIFY_ACTIVATE" mode; with isActivate
     * false it first asks in a dialog that leads to the same two screens. activateToIntent is
     * passed through either way.
     */
    private fun showActivateRequiredDialog(
        isActivate: Boolean,
        balanceSufficient: Boolean,
        activateToIntent: Intent? = null
    ) {
        if (isActivate) {
            if (balanceSufficient) {
                ActivateActivity.start(requireContext(), activateToIntent)
                return
            }

            DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
            return
        }

        if (balanceSufficient) {
            NewAlertDialog(
                requireContext(),
                getString(R.string.action_required),
                getString(R.string.sufficient_balance_active),
                getString(R.string.later),
                getString(R.string.go_activate),
                { ActivateActivity.start(requireContext(), activateToIntent) }
            ).show()
            return
        }

        NewAlertDialog(
            requireContext(),
            getString(R.string.action_required),
            getString(R.string.insufficient_balance_deposit),
            getString(R.string.later),
            getString(R.string.go_deposit),
            { DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent) }
        ).show()
    }

    /**
     * websocket
     */
    private fun startWebSocket(showList: MutableList<String>) {
        // close the running websocket first
        stopWebSocket()
        // Closing comes before the visibility check, so a hidden page ends up with no socket; an
        // exchange key other than the five below opens none.
        if (!isFragmentVisible) {
            return
        }
        when (exchange) {
            "kraken" -> {
                startKrakenWebSocket(showList)
            }

            "coinbasepro" -> {
                startCoinbaseWebSocket(showList)
            }

            "binance" -> {
                startBianWebSocket(showList)
            }

            "huobi" -> {
                startHuobiWebSocket(showList)
            }

            "indodax" -> {
                startIndodaxWebSocket(showList)
            }
        }
    }

    /**
     * Called before each new connection and on hide or stop; each handler's onClosed checks
     * identity, so a late close of this old socket cannot clear a newer reference.
     */
    private fun stopWebSocket() {
        // 1000 is the normal-closure code; the reference and loading flag are cleared at once so
        // a new socket can start right away.
        mTickerSocket?.close(1000, null)
        mTickerSocket = null
        webSocketLoading = false
    }

    /**
     * Bian websocket
     */
    private fun startBianWebSocket(showList: MutableList<String>) {
        // An empty list or a connection still opening makes this a no-op; webSocketLoading is set
        // before connecting and cleared by onOpen, onFailure or a close of the current socket.
        if (showList.isEmpty()) {
            return
        }
        if (webSocketLoading) {
            return
        }

        webSocketLoading = true
        var stream: String? = null
        // Builds one combined stream path of lower-case symbols joined by "/", e.g. ["BTCUSDT",
        // "ETHUSDT"] gives btcusdt@miniTicker/ethusdt@miniTicker, so one socket carries every
        // pair.
        for (i in showList.indices) {
            if (i == 0) {
                stream = "${showList[i].lowercase()}@miniTicker"
            } else {
                stream = "$stream/${showList[i].lowercase()}@miniTicker"
            }
        }
        // OkHttp delivers these callbacks on its own thread rather than the main thread; they only
        // write to ExchangeInfo and to the two socket fields.
        mTickerSocket = WebSocketClient.instance.client.newWebSocket(
            Request.Builder().url(BinanceHttpManager.wsUrl + "/stream?streams=" + stream!!).build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false
                }

                // Messages come wrapped as {stream, data}; anything unparsable or not from a
                // miniTicker stream is ignored, and the data object is parsed into BianTicker and
                // passed to updateBianMarket.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    text.log("ws_binance_main")
                    val msgJSONObject = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        null
                    }

                    val stream = msgJSONObject?.optString("stream")
                    if (msgJSONObject == null || stream?.endsWith("@miniTicker") != true) {
                        return
                    }

                    val tickerJson = msgJSONObject.optJSONObject("data")?.toString() ?: "{}"
                    val ticker = Gson().fromJson(tickerJson, BianTicker::class.java)
                    ExchangeInfo.instance.updateBianMarket(ticker)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    webSocketLoading = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    // A late close from an older, replaced socket must not clear the current
                    // reference, hence the identity check.
                    if (mTickerSocket === webSocket) {
                        mTickerSocket = null
                        webSocketLoading = false
                    }
                }
            }
        )
    }

    // 启动火币WS
    private fun startHuobiWebSocket(symbolList: List<String>) {
        if (symbolList.isEmpty()) {
            return
        }
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        val request = Request.Builder().url(HuobiHttpManager.wsMarketUrl).build()
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(request, object : WebSocketHandler() {
            // Subscriptions go out only once the connection is open, one market.<lower-case
            // symbol>.detail message per pair.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false
                for (symbol in symbolList) {
                    webSocket.send("{\"sub\":\"market.${symbol.lowercase(Locale.getDefault())}.detail\"}")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                super.onMessage(webSocket, bytes)
                // Frames arrive as binary and are turned into text by HuobiUtil.getWsMessage; a
                // null result drops the frame.
                val text = HuobiUtil.getWsMessage(bytes) ?: return
                text.log("ws_huobi_main")
                var json: JSONObject? = null
                var channel: String? = null
                var ts: Long = 0L
                try {
                    json = JSONObject(text)
                } catch (e: Exception) {

                }
                // Huobi需要pong
                if (json?.has("ping") == true) {
                    // The pong echoes the ping value, e.g. {"ping":123} is answered with {"pong":
                    // 123}, and the frame needs no further handling.
                    webSocket.send("{\"pong\": ${json.optString("ping")}}")
                    return
                }
                channel = json?.optString("ch")
                ts = json?.optLong("ts") ?: 0L
                // Only channels ending in .detail with exactly three dot-separated parts are used;
                // for market.btcusdt.detail the symbol is btcusdt, and the message's ts is copied
                // onto the ticker.
                if (channel?.lowercase(Locale.getDefault())?.endsWith(".detail") == true) {
                    // market.${symbol}.detail
                    if (channel.split(".").size == 3) {
                        val symbol = channel.split(".")[1]
                        val tick = json!!.optJSONObject("tick")?.toString() ?: "{}"
                        val tickerObj = Gson().fromJson(tick, HuobiTicker::class.java)
                        tickerObj?.symbol = symbol
                        tickerObj?.ts = ts
                        ExchangeInfo.getInstance().updateHuobiMarket(tickerObj)
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                webSocketLoading = false
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                if (mTickerSocket === webSocket) {
                    mTickerSocket = null
                    webSocketLoading = false
                }
            }
        })
    }

    // 启动CoinBase WS
    private fun startCoinbaseWebSocket(symbolList: List<String>) {
        if (symbolList.isEmpty()) {
            return
        }
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        val request = Request.Builder().url(CoinbaseHttpManager.wsMarketUrl).build()
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(request, object : WebSocketHandler() {
            // Sends one subscribe message for the ticker channel with a product id per pair:
            // BASE-QUOTE in upper case from the symbol metadata (base btc and quote usd give
            // BTC-USD), or getCoinbaseProductId when no metadata exists. Empty ids are left out.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false
                val json = JsonObject()
                json.addProperty("type", "subscribe")
                val channels = JsonArray()
                channels.add("ticker")
                json.add("channels", channels)
                val productIds = JsonArray()
                for (symbol in symbolList) {
                    // This local exchange shadows the fragment's exchange field inside the loop.
                    val exchange = ExchangeInfo.getInstance().getExchangeSymbol("coinbasepro", symbol)
                    val productId = if (exchange != null) {
                        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchange, symbol)
                        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchange, symbol)
                        "${baseAsset.uppercase(Locale.getDefault())}-${quoteAsset.uppercase(Locale.getDefault())}"
                    } else {
                        ExchangeInfo.getInstance().getCoinbaseProductId(symbol)
                    }
                    if (!productId.isNullOrEmpty())
                        productIds.add(productId)
                }
                json.add("product_ids", productIds)
                webSocket.send(json.toString())
            }

            // Only messages whose type is "ticker" are used; product_id is mapped back to the
            // app's symbol and the 24-hour fields are copied into a CoinbaseTicker for
            // updateCoinbaseMarket.
            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_coinbase_main")
                var json: JSONObject? = null
                val type: String?
                try {
                    json = JSONObject(text)
                } catch (e: Exception) {

                }
                type = json?.optString("type")
                if (type == "ticker") {
                    val obj = Gson().fromJson(text, CoinbaseWsTicker::class.java)
                    if (obj != null) {
                        val symbol = ExchangeInfo.getInstance().getCoinbaseSymbol(obj.product_id)
                        val coinbaseTickerObj = CoinbaseTicker(obj.high_24h, obj.price, obj.low_24h,
                            obj.open_24h, obj.volume_24h, obj.volume_30d, symbol)
                        ExchangeInfo.getInstance().updateCoinbaseMarket(coinbaseTickerObj)
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                webSocketLoading = false
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                if (mTickerSocket === webSocket) {
                    mTickerSocket = null
                    webSocketLoading = false
                }
            }
        })
    }

    // 启动Indodax WS
    private fun startIndodaxWebSocket(symbolList: List<String>) {
        if (symbolList.isEmpty()) {
            return
        }
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        val request = Request.Builder().url(IndodaxHttpManager.wsMarketUrl).build()
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(request, object : WebSocketHandler() {
            // First step of a two-step handshake: the token goes out with id 1, and the
            // subscriptions are sent only when a reply with id 1 comes back in onMessage.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false
                // 身份认证
                val json = JsonObject()
                val params = JsonObject()
                params.addProperty("token", IndodaxHttpManager.AUTH_TOKEN)
                json.add("params", params)
                // 此id是idonax对应的消息id，所以这里是身份认证
                json.addProperty("id", 1)
                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_indodax_main")
                var json: JSONObject? = null
                try {
                    json = JSONObject(text)
                } catch (e: Exception) {

                }
                // The reply with id 1 triggers one market:summary-24h subscription and one
                // chart:tick-<lower-case symbol> subscription per pair, all with id 2. The block
                // does not return, so the same message then passes through the channel checks
                // below.
                val wsId = json?.optInt("id")
                if (wsId == 1) {
                    // 身份认证回执后订阅行情
                    val json1 = JsonObject()
                    json1.addProperty("method", 1)
                    json1.addProperty("id", 2)
                    val params1 = JsonObject()
                    params1.addProperty("channel", "market:summary-24h")
                    json1.add("params", params1)
                    webSocket.send(json1.toString())
                    for (symbol in symbolList) {
                        val json2 = JsonObject()
                        json2.addProperty("method", 1)
                        json2.addProperty("id", 2)
                        val params2 = JsonObject()
                        params2.addProperty("channel", "chart:tick-" + symbol.lowercase(Locale.getDefault()))
                        json2.add("params", params2)
                        webSocket.send(json2.toString())
                    }
                }
                val result = json?.optJSONObject("result")
                val channel = result?.optString("channel")
                // Summary messages carry a nested data.data array; each row is parsed into a
                // string list and the values at index 0 and 5 are passed to IndodaxWsTicker. Rows
                // with nothing at index 0 are skipped, and a row shorter than six entries gives a
                // null volume.
                if (channel == "market:summary-24h") {
                    val data = json!!.optJSONObject("result")!!.optJSONObject("data")
                    val marketArray = data?.optJSONArray("data")
                    if (marketArray != null && marketArray.length() > 0) {
                        for (i in 0 until marketArray.length()) {
                            val marketArr: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(
                                marketArray.get(i).toString(),
                                Price24hTypeToken().type
                            )
                            val lastPrice = if (marketArr.size > 0) marketArr[0] else null
                            val volume = if (marketArr.size > 5) marketArr[5] else null
                            if (!lastPrice.isNullOrEmpty()) {
                                ExchangeInfo.getInstance().updateIndodaxPrice24h(
                                        IndodaxWsTicker(lastPrice, null, volume))
                            }
                        }
                    }
                } else if (channel != null && channel.startsWith("chart:tick-")) {
                    // The symbol is the channel name without the chart:tick- prefix; only the
                    // first row of the data array is read, and its value at index 2 is stored for
                    // that symbol, or null when the row is shorter.
                    val symboltmp = json!!.optJSONObject("result")!!.optString("channel")
                    val symbol = symboltmp.replace("chart:tick-", "")
                    val data = json.optJSONObject("result")!!.optJSONObject("data")
                    val marketArray = data?.optJSONArray("data")
                    if (marketArray != null && marketArray.length() > 0) {
                        val marketArr: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(
                            marketArray.get(0).toString(),
                            WsTickerTypeToken().type
                        )
                        // lastPrice，即2索引
                        val lastPrice = if (marketArr.size > 2) marketArr[2] else null
                        ExchangeInfo.getInstance().updateIndodaxMarket(
                                IndodaxWsTicker(symbol, lastPrice))
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                webSocketLoading = false
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                if (mTickerSocket === webSocket) {
                    mTickerSocket = null
                    webSocketLoading = false
                }
            }
        })
    }

    // 启动Kraken WS
    private fun startKrakenWebSocket(symbolList: List<String>) {
        if (symbolList.isEmpty()) {
            return
        }
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        val request = Request.Builder().url(KrakenHttpManager.wsMarketUrl).build()
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(request, object : WebSocketHandler() {
            // Subscribes to the ticker feed with each pair's wsname from the symbol metadata;
            // pairs without metadata are not subscribed.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false
                val json = JsonObject()
                json.addProperty("event", "subscribe")
                val subscription = JsonObject()
                subscription.addProperty("name", "ticker")
                json.add("subscription", subscription)
                val pair = JsonArray()
                for (symbol in symbolList) {
                    val exchange = ExchangeInfo.getInstance().getExchangeSymbol("kraken", symbol)
                    if (exchange != null) {
                        pair.add(exchange.wsname)
                    }
                }
                json.add("pair", pair)
                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {

                // Messages that KrakenUtil.isJsonObject accepts are skipped; the rest are read as
                // arrays whose index 1 holds the data, index 2 the channel name and index 3 the
                // wsname.
                if (KrakenUtil.isJsonObject(text)) {
                    return
                }
                text.log("ws_kraken_main")
                try {
                    val msgArr = JSONArray(text)
                    if (msgArr.get(2) == "ticker") {
                        val wsname = msgArr.get(3).toString()
                        // The wsname is split at "/" and each half is converted with
                        // KrakenUtil.getWsAssetAltName before being joined into the symbol set on
                        // the ticker; a wsname without "/" throws on index 1, and the catch prints
                        // it.
                        val baseAsset = wsname.split("/")[0]
                        val quoteAsset = wsname.split("/")[1]
                        val symbol = KrakenUtil.getWsAssetAltName(baseAsset) + KrakenUtil.getWsAssetAltName(quoteAsset)
                        val data = msgArr.getJSONObject(1)
                        val obj = Gson().fromJson(data.toString(), KrakenWsTicker::class.java)
                        obj?.symbol = symbol
                        ExchangeInfo.getInstance().updateKrakenMarket(obj)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                webSocketLoading = false
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                // Only a close of the current socket clears the reference here. A failure clears
                // just the loading flag.
                if (mTickerSocket === webSocket) {
                    mTickerSocket = null
                    webSocketLoading = false
                }
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_symbol
    }
}

/*
 * Shows strategy symbols for one selected exchange and keeps their prices live. symbols() fetches
 * the list for the current exchange and quote asset. It filters and orders the rows into
 * positionSymbolList, hands them to the adapter, and then opens one ticker socket for that
 * exchange. The socket handlers parse each frame and push the ticker into ExchangeInfo, and bus
 * events for the matching exchange make the adapter repaint prices or rows. Visibility changes,
 * onStop and exchange switches close the socket and later reopen it, and the first load can run an
 * hourly balance check that warns the user.
 */
package com.elmevex.royalq.home

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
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
import com.elmevex.royalq.home.adapter.MartinStrategyAdapter
import com.elmevex.royalq.home.adapter.QuoteAdapter
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.transaction.StrategyDetailsActivity
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler

import io.dcloud.baselib.log
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_strategy.*

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket

import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject

import java.math.BigDecimal

/**
 * The fragment is its own MVP view. The host drives it through setVisible, resume and
 * refreshExchange, so a socket is opened or closed only from those calls, from onStop, from bus
 * events or from a finished symbols() request.
 */
class StrategyFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(), BaseContract.View {

    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"

        /**
         * Stores the exchange key under EXTRA_EXCHANGE. init reads it back and falls back to
         * "binance" when the argument is missing.
         */
        fun newInstance(exchange: String): StrategyFragment {
            val fragment = StrategyFragment()
            val args = Bundle()
            args.putString(EXTRA_EXCHANGE, exchange)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Key that selects the bus events, the API query and the socket type. Only "binance", "huobi",
     * "coinbasepro", "indodax" and "kraken" match any branch here; any other key gets no socket
     * and reacts only to BUS_UPDATE_MARKET.
     */
    private var exchange = "binance"
    private var adapter: MartinStrategyAdapter? = null
    private var quoteAdapter: QuoteAdapter? = null
    private var observable: Observable<RxBusBean>? = null
    /**
     * Rows currently shown, with positions first. It is also the source of every socket's
     * subscription list. symbols() refills this same instance and then reconnects, so
     * subscriptions follow its contents.
     */
    private var positionSymbolList: MutableList<SymbolsBean>? = null
    /**
     * Changed only by setVisible. It gates price repaints on bus events, reloads from resume, and
     * socket opening in startWebSocket.
     */
    private var isFragmentVisible = false
    /**
     * Stays true until the first symbols() request terminates, so only that first response may
     * start checkBalance.
     */
    private var symbolFirstLoad = true
    /**
     * Holds at most one socket. Each start replaces it, and onClosed clears it only when the
     * socket closing is still the current one.
     */
    private var mTickerSocket: WebSocket? = null
    /**
     * Set while a connection is opening; a second start made during that time returns without
     * connecting.
     */
    private var webSocketLoading = false
    /**
     * Quote filter sent with the symbols request. refreshQuotes resets it to the first quote
     * entry, and a tap on a quote chip replaces it.
     */
    private var quoteAsset = "USDT"

    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        // Routes each bus event by id. Each per-exchange id counts only when it belongs to this
        // fragment's exchange key, so instances showing other exchanges ignore it. onDestroy
        // unregisters this subscription.
        observable!!.subscribe { rxBusBean ->
            // 更新列表最新价格
            if (rxBusBean.id == BusConstants.BUS_BIAN_MARKET && exchange == "binance"
                || rxBusBean.id == BusConstants.BUS_HUOBI_MARKET && exchange == "huobi"
                || rxBusBean.id == BusConstants.BUS_COINBASE_MARKET && exchange == "coinbasepro"
                || rxBusBean.id == BusConstants.BUS_INDODAX_MARKET && exchange == "indodax"
                || rxBusBean.id == BusConstants.BUS_KRAKEN_MARKET && exchange == "kraken") {
                // Price repaints are skipped while hidden, because setVisible(true) reloads the
                // whole list anyway.
                if (isFragmentVisible) {
                    adapter?.updateLastPrice(recycler_view, recycler_view.layoutManager as LinearLayoutManager)
                }
            }
            // 刷新列表
            else if (rxBusBean.id == BusConstants.BUS_UPDATE_BINANCE_EXCHANGE && exchange == "binance"
                || rxBusBean.id == BusConstants.BUS_UPDATE_HUOBI_EXCHANGE && exchange == "huobi"
                || rxBusBean.id == BusConstants.BUS_UPDATE_COINBASE_EXCHANGE && exchange == "coinbasepro"
                || rxBusBean.id == BusConstants.BUS_UPDATE_INDODAX_EXCHANGE && exchange == "indodax"
                || rxBusBean.id == BusConstants.BUS_UPDATE_KRAKEN_EXCHANGE && exchange == "kraken") {
                if (isFragmentVisible) {
                    adapter?.notifyDataSetChanged()
                }
            }
            // 刷新列表
            else if (rxBusBean.id == BusConstants.BUS_UPDATE_MARKET) {
                if (isFragmentVisible) {
                    adapter?.notifyDataSetChanged()
                }
            }
            // 重新连接行情
            else if (rxBusBean.id == BusConstants.BUS_UPDATE_BIAN_HOST && exchange == "binance") {
                // Runs even while hidden. startWebSocket then closes the current socket and
                // returns without reconnecting.
                startWebSocket()
            }
            // 刷新计价币种
            else if (rxBusBean.id == BusConstants.BUS_REFRESH_BINANCE_QUOTE && exchange == "binance"
                || rxBusBean.id == BusConstants.BUS_REFRESH_HUOBI_QUOTE && exchange == "huobi"
                || rxBusBean.id == BusConstants.BUS_REFRESH_COINBASE_QUOTE && exchange == "coinbasepro"
                || rxBusBean.id == BusConstants.BUS_REFRESH_INDODAX_QUOTE && exchange == "indodax"
                || rxBusBean.id == BusConstants.BUS_REFRESH_KRAKEN_QUOTE && exchange == "kraken") {
                // refreshQuotes resets quoteAsset to the first entry but does not reload the
                // symbol list here.
                refreshQuotes()
            }
        }
    }


    override fun createPresenter(): BaseContract.Presenter = ExchangePresenter()

    override fun createView(): BaseContract.View = this

    override fun getLayoutId(): Int = R.layout.fragment_strategy

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initObservable()
        // Must run before initQuoteView, because refreshQuotes builds the quote list from this
        // key.
        exchange = arguments?.getString(EXTRA_EXCHANGE) ?: "binance"
        initQuoteView()

        recycler_view.layoutManager = LinearLayoutManager(requireContext())
        adapter = MartinStrategyAdapter(requireContext())
        adapter!!.setOnItemClickListener(object : MartinStrategyAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, `object`: SymbolsBean) {
                // Opens details with the row's own exchange field, not this fragment's key.
                StrategyDetailsActivity.start(requireContext(), `object`.exchange, `object`)
            }
        })
        recycler_view.adapter = adapter

        // Pull-to-refresh reloads with the current exchange and quote. symbols() clears the
        // spinner in doFinally, whether the request succeeds or fails.
        refresh_layout.setOnRefreshListener {

            symbols()
        }

        tv_get_started.setOnClickListener {
            // Repeated taps inside the fast-click window are ignored.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            val mUserInfo = UserInfo.getInstance().userBean
            // A missing user counts as an invalid membership.
            val membershipInvalid: Boolean = mUserInfo == null || !mUserInfo.isMembershipValid()
            val exchangeNotConnect: Boolean = !UserInfo.getInstance().isExchangeConnect
            if (membershipInvalid || exchangeNotConnect) {
                // 非会员或未连接交易所
                Intent(requireContext(), RequiredCompleteActivity::class.java).let {
                    // When membership is invalid or no exchange is connected, the intent for the
                    // target screen goes to RequiredLoadingActivity.start instead of being started
                    // directly.
                    RequiredLoadingActivity.start(requireContext(), it)
                }
                return@setOnClickListener
            }
            // Reached only when the user has a valid membership and a connected exchange.
            val intent = Intent(requireContext(), RequiredCompleteActivity::class.java)
            startActivity(intent)
        }
    }

    private fun initQuoteView() {
        // Horizontal quote chips. A tap stores the chip as quoteAsset and reloads the symbol list
        // for it.
        recycler_quote.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        quoteAdapter = QuoteAdapter(requireContext())
        recycler_quote.adapter = quoteAdapter
        quoteAdapter!!.setOnItemClickListener(object : QuoteAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, `object`: String) {
                quoteAsset = `object`
                symbols()
            }
        })
        // Builds the first quote list, which needs the exchange key to be set already.
        refreshQuotes()
    }

    fun resume() {
        // A hidden instance does nothing here and waits for setVisible(true) to reload.
        if(isFragmentVisible) symbols()
    }

    fun setVisible(visible: Boolean) {
        this.isFragmentVisible = visible
        // Before the view exists, only the flag is stored. After that, showing the fragment
        // reloads the list, which reconnects the socket at the end of symbols(), and hiding it
        // closes the socket.
        if (isViewCreated) {
            if (visible) {
                symbols()
            } else {
                stopWebSocket()
            }
        }
    }

    override fun onStop() {
        // Nothing reopens the socket on start; a later symbols() call from resume, setVisible or
        // refresh does that.
        stopWebSocket()
        super.onStop()
    }

    override fun onDestroy() {
        observable?.let {
            // Pairs with the register call in initObservable, so bus events stop reaching the
            // views of a destroyed fragment.
            RxBus.getInstance().unregister(RxBusBean::class.java, it)
        }
        super.onDestroy()
    }

    fun refreshExchange(exchange: String) {
        // Selecting the same exchange is a no-op and keeps the current quote and list.
        if (this.exchange == exchange) {
            return
        }
        this.exchange = exchange
        // The quotes are rebuilt before symbols(), so the request uses the new exchange's first
        // quote rather than the old exchange's selection.
        refreshQuotes()
        symbols()
    }

    private fun refreshQuotes() {
        var quoteList = SystemCenter.getInstance().getQuoteList(exchange);
        val list = ArrayList<QuoteBean>()
        // Example: with no quote list for the exchange, the chips are just "USDT" and quoteAsset
        // becomes "USDT". With a list [USDC, BTC], the chips become ["all", USDC, BTC] and
        // quoteAsset becomes "all".
        if (quoteList.isNullOrEmpty()) {
            list.add(QuoteBean("USDT", exchange, "15"));
        } else {
            list.add(QuoteBean("all", exchange, ""));
            list.addAll(quoteList)
        }
        // The selection is always reset to the first entry, which the branch above guarantees
        // exists.
        quoteAsset = list.get(0).quote
        quoteAdapter?.setData(list);
    }


    fun symbols() {
        // Fetched on the IO scheduler and handled on the main thread. bindToLifecycle disposes the
        // request when the fragment's lifecycle ends, so a late response does not touch dead
        // views.
        HttpManager.getApiService().symbols(exchange, null, "all", true, quoteAsset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                symbolFirstLoad = false
                // Looks the view up again with null checks, because the fragment's view may
                // already be gone when the request finishes.
                view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
            }
            .subscribe(object : ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(t: List<SymbolsBean>?, total: Int) {
                    // 按币种排序，再按sort值排序
                    val list = ArrayList<SymbolsBean>(t ?: emptyList())
                    // Both sorts are stable. Afterwards rows are ordered by sort descending, and
                    // ties are ordered by symbol ascending. Example: {B sort 1, A sort 1, C sort
                    // 5} becomes C, A, B. Every sort value must be numeric text for toInt to
                    // succeed.
                    list.sortBy { it.symbol }
                    list.sortByDescending { it.sort.toInt() }

                    val positionList = ArrayList<SymbolsBean>()
                    val tabList = ArrayList<SymbolsBean>()
                    list.forEach { bean ->
                        if (bean.status == "open" && bean.setStatus == "start") {
                            val tradeQty = bean.tradeQty
                            if(!tradeQty.isNullOrEmpty() && tradeQty.toDouble() > 0) {
                                positionList.add(bean)
                            }else{
                                tabList.add(bean)
                            }
                        }
                    }

                    // 持仓按照类型排序
                    positionList.sortByDescending { if (it.type == "senior") 1 else 0 }
                    // These sorts are also stable, so within each group "senior" rows move to the
                    // front and the earlier order is kept otherwise.
                    tabList.sortByDescending { if (it.type == "senior") 1 else 0 }

                    // The same list instance is reused and refilled, so the adapter and the socket
                    // callbacks reading positionSymbolList see the new contents.
                    if (positionSymbolList.isNullOrEmpty()) {
                        positionSymbolList = ArrayList()
                    } else {
                        positionSymbolList!!.clear()
                    }
                    positionSymbolList!!.addAll(positionList)
                    positionSymbolList!!.addAll(tabList)
                    adapter?.setData(positionSymbolList)

                    // Reconnects after the list is replaced so the subscriptions match the rows.
                    // startWebSocket stays closed while hidden and does not connect on an empty
                    // list.
                    startWebSocket()

                    if (positionSymbolList.isNullOrEmpty()) {
                        recycler_view?.visibility = View.GONE
                        empty_view?.visibility = View.VISIBLE
                    } else {
                        recycler_view?.visibility = View.VISIBLE
                        empty_view?.visibility = View.GONE
                    }

                    // The check looks at the full response, including rows dropped above. Example:
                    // a row with status "open" and setStatus "stop" hides from the list but still
                    // sets needCheck.
                    if (symbolFirstLoad) {
                        var needCheck = false
                        for (it in list) {
                            if (it.status == "open" && !it.setStatus.isNullOrEmpty()) {
                                needCheck = true
                            }
                        }
                        if (needCheck) {
                            checkBalance()
                        }
                    }

                }
            })
    }

    private fun checkBalance() {
        val spUtils = SPUtils.getInstance()
        val lastCheckTime = spUtils.getLong("sp_check_balance", 0L)
        // The window is one hour, or 3,600,000 ms. Example: if the last check was 30 minutes ago,
        // the method returns with no request and no dialog.
        if (System.currentTimeMillis() - lastCheckTime < 60 * 60 * 1000L) {
            return
        }

        val apiService = HttpManager.getApiService()
        // The threshold stays "10" unless the server returns a non-empty value other than zero.
        var warnLimit = "10"
        showLoadingDialog()
        // The requests run in order: the warn limit first, then the account lookup. The lookup
        // passes the current user's id, which is null when no user is stored.
        apiService.getWarnLimit()
            .flatMap {
                it.data.let { result ->
                    if (!result.isNullOrEmpty() && result.toDouble() != 0.0) {
                        warnLimit = result
                    }
                }
                val mUserBean = UserInfo.getInstance().userBean
                apiService.account(mUserBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // The timestamp is saved on success and on failure, so a failed attempt also
                // starts the one-hour wait.
                spUtils.put("sp_check_balance", System.currentTimeMillis())
            }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // Missing assets count as "0". If an asset appears more than once, its last
                    // entry wins.
                    var usdt = "0"
                    var rp = "0"
                    t?.forEach { data ->
                        when (data.asset) {
                            "USDT" -> usdt = data.balance
                            "RP" -> rp = data.balance
                            else -> {
                            }
                        }
                    }

                    // BigDecimal adds the decimal text exactly before converting. Example: USDT
                    // "4.5" plus RP "3" gives 7.5, which is below the limit of 10, so the dialog
                    // shows.
                    val totalAsset = BigDecimal(usdt).add(BigDecimal(rp)).toDouble()
                    // A total of exactly zero never warns. The isViewCreated check keeps
                    // requireContext from running after the view is gone.
                    if (totalAsset < warnLimit.toDouble() && totalAsset != 0.0 && isViewCreated) {
                        val builder = AlertDialog.Builder(requireContext())
                        val message =
                            String.format(resources.getString(R.string.balance_insufficient), warnLimit)
                        builder.setMessage(message)
                            .setPositiveButton(resources.getString(R.string.confirm), null)
                            .show()
                    }
                }
            })
    }


    private fun startWebSocket() {
        // Closing first also clears webSocketLoading, so the exchange-specific start below is not
        // blocked by an earlier opening connection. An exchange key with no matching branch leaves
        // no socket.
        stopWebSocket()
        if (!isFragmentVisible) return
        when (exchange) {
            "kraken" -> startKrakenWebSocket()
            "coinbasepro" -> startCoinbaseWebSocket()
            "binance" -> startBianWebSocket()
            "huobi" -> startHuobiWebSocket()
            "indodax" -> startIndodaxWebSocket()
        }
    }

    private fun stopWebSocket() {
        // 1000 is the WebSocket normal-closure code. The field is not nulled here; the handler's
        // onClosed clears it if this socket is still the current one.
        mTickerSocket?.close(1000, null)
        webSocketLoading = false
    }

    private fun startBianWebSocket() {
        // webSocketLoading stays true from here until onOpen, onFailure, onClosed or stopWebSocket.
        // A start made while an earlier connection is still opening returns without connecting. The
        // subscription lists are built from positionSymbolList, so an empty list means no socket.
        if (positionSymbolList.isNullOrEmpty() || webSocketLoading) return
        webSocketLoading = true
        // Example: rows BTCUSDT and ETHUSDT give "btcusdt@miniTicker/ethusdt@miniTicker". Every
        // row needs a non-null symbol because of the non-null assertion.
        var streams: String? = null
        positionSymbolList?.forEachIndexed { index, bean ->
            val stream = bean.symbol!!.toLowerCase()
            streams = if (index == 0) "${stream}@miniTicker" else streams + "/${stream}@miniTicker"
        }
        val request = Request.Builder()
            .url("${BinanceHttpManager.getWsUrl()}/stream?streams=$streams")
            .build()
        // The streams are chosen in the URL, so nothing is sent on open.
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            request,
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    text.log("ws_binance_home")
                    // Unparseable text becomes null, then an empty stream name, and the frame is
                    // ignored.
                    val message = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    val stream = message?.optString("stream") ?: ""
                    if (stream.endsWith("@miniTicker")) {
                        val data = message?.optJSONObject("data")
                        val tickerData =
                            Gson().fromJson(data?.toString() ?: "{}", BianTicker::class.java)
                        ExchangeInfo.getInstance().updateBianMarket(tickerData)
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    webSocketLoading = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    // The identity check keeps a late close of a replaced socket from dropping the
                    // newer one.
                    if (mTickerSocket === webSocket) mTickerSocket = null
                    webSocketLoading = false
                }
            })
    }

    private fun startHuobiWebSocket() {
        // Huobi subscriptions are sent after opening, one message per row.
        if (positionSymbolList.isNullOrEmpty() || webSocketLoading) return
        webSocketLoading = true
        val request = Request.Builder()
            .url(HuobiHttpManager.getWsMarketUrl())
            .build()
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            request,
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false
                    positionSymbolList?.forEach { bean ->
                        val codeParam =
                            String.format("{\"sub\":\"market.%s.detail\"}", bean.symbol!!.toLowerCase())
                        webSocket.send(codeParam)
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Only binary frames are handled here. Frames the helper cannot turn into text
                    // are dropped.
                    val message = HuobiUtil.getWsMessage(bytes) ?: return
                    message.log("ws_huobi_home")
                    val data = try {
                        JSONObject(message)
                    } catch (e: Exception) {
                        null
                    }
                    // A ping is answered by echoing its value inside a pong, and the frame is not
                    // processed further.
                    if (data?.has("ping") == true) {
                        webSocket.send("{\"pong\": " + data.optString("ping") + "}")
                        return
                    }
                    val ch = data?.optString("ch")
                    val ts = data?.optLong("ts") ?: 0L
                    // Example: ch "market.btcusdt.detail" splits into three parts, giving symbol
                    // "btcusdt". A channel with any other number of parts is ignored. ts comes
                    // from the top level of the frame and is 0 when absent.
                    if (ch?.toLowerCase()?.endsWith(".detail") == true) {
                        val split = ch.split(".")
                        if (split.size == 3) {
                            val symbol = split[1]
                            val tick = data?.optJSONObject("tick")
                            val tickerData = Gson().fromJson(
                                tick?.toString() ?: "{}",
                                HuobiTicker::class.java
                            )
                            tickerData?.symbol = symbol
                            tickerData?.ts = ts
                            ExchangeInfo.getInstance().updateHuobiMarket(tickerData)
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    webSocketLoading = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    if (mTickerSocket === webSocket) mTickerSocket = null
                    webSocketLoading = false
                }
            })
    }

    private fun startCoinbaseWebSocket() {
        if (positionSymbolList.isNullOrEmpty() || webSocketLoading) return
        webSocketLoading = true
        val request = Request.Builder()
            .url(CoinbaseHttpManager.getWsMarketUrl())
            .build()
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            request,
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false
                    // Sends one subscribe message for the ticker channel that lists every product
                    // id.
                    val subscribeParam = JsonObject()
                    subscribeParam.addProperty("type", "subscribe")
                    val channels = JsonArray()
                    channels.add("ticker")
                    subscribeParam.add("channels", channels)
                    val productIds = JsonArray()
                    positionSymbolList?.forEach { bean ->
                        val symbol = ExchangeInfo.getInstance().getExchangeSymbol(
                            "coinbasepro",
                            bean.symbol
                        )
                        // Example: base asset "btc" and quote asset "usd" give "BTC-USD". Symbols
                        // unknown to ExchangeInfo fall back to its product-id lookup, and null or
                        // empty ids are left out.
                        val productId = if (symbol != null) {
                            val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(
                                symbol,
                                bean.symbol
                            )
                            val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(
                                symbol,
                                bean.symbol
                            )
                            "${baseAsset!!.toUpperCase()}-${quoteAsset!!.toUpperCase()}"
                        } else {
                            ExchangeInfo.getInstance().getCoinbaseProductId(bean.symbol)
                        }
                        if (!productId.isNullOrEmpty()) {
                            productIds.add(productId)
                        }
                    }
                    subscribeParam.add("product_ids", productIds)
                    webSocket.send(subscribeParam.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    text.log("ws_coinbase_home")
                    val data = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    if (data?.optString("type") == "ticker") {
                        // The whole frame is parsed again into the ticker model, and its
                        // product_id is mapped back to the app's symbol name.
                        val wsTicker = Gson().fromJson(text, CoinbaseWsTicker::class.java)
                        if (wsTicker != null) {
                            val symbol = ExchangeInfo.getInstance().getCoinbaseSymbol(wsTicker.product_id)
                            val tickerData = CoinbaseTicker(
                                wsTicker.high_24h, wsTicker.price, wsTicker.low_24h,
                                wsTicker.open_24h, wsTicker.volume_24h, wsTicker.volume_30d, symbol
                            )
                            ExchangeInfo.getInstance().updateCoinbaseMarket(tickerData)
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    webSocketLoading = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    if (mTickerSocket === webSocket) mTickerSocket = null
                    webSocketLoading = false
                }
            })
    }

    private fun startIndodaxWebSocket() {
        if (positionSymbolList.isNullOrEmpty() || webSocketLoading) return
        webSocketLoading = true
        mTickerSocket = WebSocketClient.getInstance()
            .client
            .newWebSocket(
                Request.Builder().url(IndodaxHttpManager.getWsMarketUrl()).build(),
                object : WebSocketHandler() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        super.onOpen(webSocket, response)
                        webSocketLoading = false
                        // Indodax uses two steps: first this message with id 1 sends the token,
                        // then the reply with id 1 below triggers the channel subscriptions.
                        val codeParam = JsonObject()
                        val params = JsonObject()
                        params.addProperty("token", IndodaxHttpManager.AUTH_TOKEN)
                        codeParam.add("params", params)
                        codeParam.addProperty("id", 1)
                        webSocket.send(codeParam.toString())
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        text.log("ws_indodax_home")
                        val data = try {
                            JSONObject(text)
                        } catch (e: Exception) {
                            null
                        }
                        // On the id 1 reply, subscribes once to the 24-hour summary channel and
                        // then to one chart tick channel per row, all sent with id 2.
                        if (data?.optInt("id") == 1) {
                            val methodParam = JsonObject()
                            methodParam.addProperty("method", 1)
                            methodParam.addProperty("id", 2)
                            val summaryParams = JsonObject()
                            summaryParams.addProperty("channel", "market:summary-24h")
                            methodParam.add("params", summaryParams)
                            webSocket.send(methodParam.toString())

                            positionSymbolList?.forEach { bean ->
                                val methodParam1 = JsonObject()
                                methodParam1.addProperty("method", 1)
                                methodParam1.addProperty("id", 2)
                                val summaryParams1 = JsonObject()
                                // Example: "BTCIDR" subscribes to "chart:tick-btcidr".
                                val code = bean.symbol!!.toLowerCase()
                                summaryParams1.addProperty("channel", "chart:tick-$code")
                                methodParam1.add("params", summaryParams1)
                                webSocket.send(methodParam1.toString())
                            }
                        }
                        // This channel check runs independently of the id check above, so every
                        // frame reaches it.
                        val channel = data?.optJSONObject("result")?.optString("channel")
                        if (channel == "market:summary-24h") {
                            // 更新24小时价格
                            val result = data?.optJSONObject("result")!!
                            val dataArray = result.optJSONObject("data")?.optJSONArray("data")
                            if (dataArray != null && dataArray.length() > 0) {
                                for (index in 0 until dataArray.length()) {
                                    // Each summary row is parsed as a list of strings. Position 0
                                    // is taken as the symbol and position 5 as the 24-hour price,
                                    // and shorter rows give null. Rows with no symbol are skipped.
                                    val tickerItem: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(
                                        dataArray.get(index).toString(),
                                        object : TypeToken<ArrayList<String>>() {}.type
                                    )
                                    val symbol = if (tickerItem.size > 0) tickerItem[0] else null
                                    val price24h = if (tickerItem.size > 5) tickerItem[5] else null
                                    if (!symbol.isNullOrEmpty()) {
                                        ExchangeInfo.getInstance().updateIndodaxPrice24h(
                                            IndodaxWsTicker(symbol, null, price24h)
                                        )
                                    }
                                }
                            }
                        } else if (channel?.startsWith("chart:tick-") == true) {
                            val result = data?.optJSONObject("result")!!
                            // Example: channel "chart:tick-btcidr" gives code "btcidr". Only the
                            // first row is read, with its position 2 taken as the price or null if
                            // the row is shorter.
                            val code = channel.replace("chart:tick-", "")
                            val dataArray = result.optJSONObject("data")?.optJSONArray("data")
                            if (dataArray != null && dataArray.length() > 0) {
                                val tickerItem: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(
                                    dataArray.get(0).toString(),
                                    object : TypeToken<ArrayList<String>>() {}.type
                                )
                                val price =
                                    if (tickerItem.size > 2) tickerItem[2] else null
                                ExchangeInfo.getInstance().updateIndodaxMarket(
                                    IndodaxWsTicker(code, price)
                                )
                            }
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        super.onFailure(webSocket, t, response)
                        webSocketLoading = false
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        super.onClosed(webSocket, code, reason)
                        if (mTickerSocket === webSocket) mTickerSocket = null
                        webSocketLoading = false
                    }
                })
    }

    private fun startKrakenWebSocket() {
        if (positionSymbolList.isNullOrEmpty() || webSocketLoading) return
        webSocketLoading = true
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            Request.Builder().url(KrakenHttpManager.getWsMarketUrl()).build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false
                    // Subscribes to ticker for the wsname of each row ExchangeInfo knows on
                    // kraken. Rows it does not know are left out.
                    val codeParam = JsonObject()
                    codeParam.addProperty("event", "subscribe")
                    val subscription = JsonObject()
                    subscription.addProperty("name", "ticker")
                    codeParam.add("subscription", subscription)
                    val pair = JsonArray()
                    positionSymbolList?.forEach { bean ->
                        val symbol =
                            ExchangeInfo.getInstance().getExchangeSymbol("kraken", bean.symbol)
                        if (symbol != null) pair.add(symbol.wsname)
                    }
                    codeParam.add("pair", pair)
                    webSocket.send(codeParam.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames the helper reports as JSON objects are skipped before logging; only
                    // array frames go on.
                    if (KrakenUtil.isJsonObject(text)) return
                    text.log("ws_kraken_home")
                    try {
                        val jsonArray = JSONArray(text)
                        // The array layout read here is: ticker object at index 1, channel name at
                        // 2, pair at 3. Example: pair "A/B" gives the alt name of A followed by
                        // the alt name of B. A short array or bad JSON throws and is caught below.
                        if (jsonArray.get(2) == "ticker") {
                            val tickArray = jsonArray.get(3).toString().split("/")
                            val symbol: String = KrakenUtil.getWsAssetAltName(tickArray[0]) +
                                    KrakenUtil.getWsAssetAltName(tickArray[1])
                            val tickerData = jsonArray.getJSONObject(1).toString()
                            val wsTicker = Gson().fromJson(tickerData, KrakenWsTicker::class.java)
                            wsTicker?.symbol = symbol
                            ExchangeInfo.getInstance().updateKrakenMarket(wsTicker)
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
                    if (mTickerSocket === webSocket) mTickerSocket = null
                    webSocketLoading = false
                }
            })
    }
}

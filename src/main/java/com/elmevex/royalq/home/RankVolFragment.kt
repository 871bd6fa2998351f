/*
 * Shows a ranking of up to ten symbols by trade amount for one exchange and one quote asset, with
 * a horizontal strip of quote assets above the ranking list. The exchange comes from the arguments
 * or refreshExchange, and the quote comes from refreshQuotes or a tap on the strip. Each reload
 * goes through tradeAmount, which stores the trimmed rows in list and then reopens a ticker
 * WebSocket for the current exchange. Socket handlers only parse tickers into ExchangeInfo;
 * matching RxBus events then make the adapter redraw. The isFragmentVisible flag, set by resume
 * and setVisible, gates both redraws and socket starts.
 */
package com.elmevex.royalq.home

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.exchange.ExchangeInfo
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
import com.elmevex.royalq.home.adapter.QuoteAdapter
import com.elmevex.royalq.home.adapter.RankVolAdapter
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.module.RankVolBean
import com.elmevex.royalq.transaction.StrategyDetailsActivity
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler
import io.dcloud.baselib.log
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_rank_vol.*
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class RankVolFragment : BaseFragment() {

    companion object {
        /**
         * Argument key read in init; when it is missing, the exchange falls back to "binance".
         */
        const val EXTRA_EXCHANGE = "extra_exchange"

        fun newInstance(exchange: String) = RankVolFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_EXCHANGE, exchange)
            }
        }
    }

    /**
     * Exchange key. Only "binance", "huobi", "coinbasepro", "indodax" and "kraken" select a socket
     * branch and bus events; any other value loads the ranking but opens no socket.
     */
    private var exchange = "binance"
    /**
     * Quote asset sent to tradeAmount and the adapter; refreshQuotes overwrites it with the first
     * entry of the exchange's quote list.
     */
    private var quoteAsset = "USDT"

    private var quoteAdapter: QuoteAdapter? = null
    private var adapter: RankVolAdapter? = null
    /**
     * Replaced as a whole by tradeAmount on the main thread and read by socket callbacks on
     * OkHttp's threads, so each reader sees either the old rows or the new rows.
     */
    @Volatile
    private var list: ArrayList<RankVolBean>? = null
    /**
     * Set only by resume and setVisible; while false, bus events do not redraw and startWebSocket
     * opens nothing.
     */
    private var isFragmentVisible = false
    /**
     * Current ticker socket. onClosed clears it only when it is still this same instance, so a
     * late close from a replaced socket leaves the newer one in place.
     */
    private var mTickerSocket: WebSocket? = null
    private var observable: Observable<RxBusBean>? = null
    /**
     * True from a connect request until that socket opens, fails or closes; start methods return
     * while it is set, so a second start during a connect is skipped.
     */
    private var webSocketLoading = false

    @SuppressLint("CheckResult")
    private fun initObservable() {
        // Stays subscribed for the fragment's whole life and is unregistered in onDestroy.
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        // Each branch returns, so one event triggers at most one action. Per-exchange ids act only
        // when they match the current exchange; for example, BUS_HUOBI_MARKET is ignored while
        // exchange is "kraken".
        observable!!.subscribe { rxBusBean ->
            if ((rxBusBean.id == BusConstants.BUS_BIAN_MARKET && exchange == "binance")
                || (rxBusBean.id == BusConstants.BUS_HUOBI_MARKET && exchange == "huobi")
                || (rxBusBean.id == BusConstants.BUS_COINBASE_MARKET && exchange == "coinbasepro")
                || (rxBusBean.id == BusConstants.BUS_INDODAX_MARKET && exchange == "indodax")
                || (rxBusBean.id == BusConstants.BUS_KRAKEN_MARKET && exchange == "kraken")
            ) {
                // Price ticks hand the list view and its layout manager to the adapter instead of
                // rebinding every row.
                if (isFragmentVisible && adapter != null) {
                    adapter!!.updateLastPrice(recycler_view, recycler_view.layoutManager as LinearLayoutManager)
                }
                return@subscribe
            }

            if ((rxBusBean.id == BusConstants.BUS_UPDATE_BINANCE_EXCHANGE && exchange == "binance")
                || (rxBusBean.id == BusConstants.BUS_UPDATE_HUOBI_EXCHANGE && exchange == "huobi")
                || (rxBusBean.id == BusConstants.BUS_UPDATE_COINBASE_EXCHANGE && exchange == "coinbasepro")
                || (rxBusBean.id == BusConstants.BUS_UPDATE_INDODAX_EXCHANGE && exchange == "indodax")
                || (rxBusBean.id == BusConstants.BUS_UPDATE_KRAKEN_EXCHANGE && exchange == "kraken")
            ) {
                if (isFragmentVisible && adapter != null) {
                    // Exchange data updates rebind every row, but only while the fragment is
                    // shown.
                    adapter!!.notifyDataSetChanged()
                }
                return@subscribe
            }

            // Unlike the branches above, this event is not tied to an exchange.
            if (rxBusBean.id == BusConstants.BUS_UPDATE_MARKET) {
                if (isFragmentVisible && adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
                return@subscribe
            }

            // A changed host reconnects: startWebSocket closes the old socket and rebuilds the URL
            // from BinanceHttpManager.getWsUrl().
            if (rxBusBean.id == BusConstants.BUS_UPDATE_BIAN_HOST && exchange == "binance") {
                startWebSocket()
                return@subscribe
            }

            if ((rxBusBean.id == BusConstants.BUS_REFRESH_BINANCE_QUOTE && exchange == "binance")
                || (rxBusBean.id == BusConstants.BUS_REFRESH_HUOBI_QUOTE && exchange == "huobi")
                || (rxBusBean.id == BusConstants.BUS_REFRESH_COINBASE_QUOTE && exchange == "coinbasepro")
                || (rxBusBean.id == BusConstants.BUS_REFRESH_INDODAX_QUOTE && exchange == "indodax")
                || (rxBusBean.id == BusConstants.BUS_REFRESH_KRAKEN_QUOTE && exchange == "kraken")
            ) {
                // Rebuilds the quote strip and resets quoteAsset to its first entry; the ranking
                // is not reloaded here.
                refreshQuotes()
                return@subscribe
            }
        }
    }

    /**
     * Order matters here. The exchange is read before initQuoteView, because refreshQuotes looks
     * up quotes for it. The adapter is built after that, so it receives both the exchange and the
     * quoteAsset that refreshQuotes chose. No data loads here; the first load waits for resume or
     * setVisible(true).
     */
    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initObservable()
        exchange = arguments?.getString(RankVolFragment.EXTRA_EXCHANGE) ?: "binance"
        initQuoteView()
        recycler_view.layoutManager = LinearLayoutManager(requireContext())
        adapter = RankVolAdapter(requireContext(), exchange, quoteAsset)
        adapter!!.setOnItemClickListener(object :RankVolAdapter.OnItemClickListener{

            override fun onItemClick(exchange: String, item: RankVolBean) {
                // The exchange comes from the click callback's parameter, not from this fragment's
                // field.
                StrategyDetailsActivity.start(requireContext(), exchange, item.symbol)
            }

        })
        recycler_view.adapter = adapter
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_rank_vol
    }

    /**
     * Must run before anything calls refreshQuotes, because refreshQuotes uses quoteAdapter with
     * !!.
     */
    private fun initQuoteView() {
        recycler_quote.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)

        quoteAdapter = QuoteAdapter(requireContext())
        recycler_quote.adapter = quoteAdapter
        quoteAdapter!!.setOnItemClickListener(object : QuoteAdapter.OnItemClickListener {
            // A tapped quote first switches the adapter's quote and then reloads the ranking for
            // that quote.
            override fun onItemClick(position: Int, item: String) {
                quoteAsset = item

                adapter?.switchQuote(quoteAsset)
                tradeAmount()
            }
        })
        // Fills the strip and sets quoteAsset before init creates the ranking adapter.
        refreshQuotes()
    }

    /**
     * Marks the fragment shown and reloads without checking isViewCreated; tradeAmount's success
     * then reopens the socket.
     */
    fun resume() {
        isFragmentVisible = true
        tradeAmount()
    }

    /**
     * The flag is stored before the view check, so it is already set when the view later comes up.
     */
    fun setVisible(visible: Boolean) {
        isFragmentVisible = visible

        if (!isViewCreated)
            return

        // Showing the fragment reloads, which also reconnects; hiding it only closes the socket,
        // and the rows stay.
        if (isFragmentVisible) {
            tradeAmount()
        } else {
            stopWebSocket()
        }
    }

    /**
     * Only the next tradeAmount or a host event reopens the socket after this.
     */
    override fun onStop() {
        stopWebSocket()
        super.onStop()
    }

    override fun onDestroy() {
        if (observable != null) {
            RxBus.getInstance().unregister(RxBusBean::class.java, observable!!)
        }
        super.onDestroy()
    }

    /**
     * Passing the current exchange does nothing. Otherwise refreshQuotes runs first, so quoteAsset
     * belongs to the new exchange before the adapter switches and the ranking reloads.
     */
    fun refreshExchange(exchange: String) {
        if (this.exchange == exchange)
            return

        this.exchange = exchange
        refreshQuotes()

        if (adapter != null) {
            adapter!!.switchExchange(exchange)
        }

        tradeAmount()
    }

    /**
     * A null or empty quote list becomes a single "USDT" entry built with the current exchange, so
     * list[0] below always exists.
     */
    private fun refreshQuotes() {
        val quotes = SystemCenter.getInstance().getQuoteList(exchange)
        val list = ArrayList<QuoteBean>()
        if (quotes.isNullOrEmpty()) {
            list.add(QuoteBean("USDT", exchange, "15"))
        } else {
            list.addAll(quotes)
        }
        quoteAsset = list[0].quote
        quoteAdapter!!.setData(list)
    }

    /**
     * A loading dialog is shown before the request and dismissed in doFinally on both success and
     * error. The request runs on io, its result arrives on the main thread, and it is bound to the
     * fragment's lifecycle.
     */
    private fun tradeAmount() {
        showLoadingDialog()
        HttpManager.getApiService().tradeAmount(exchange, quoteAsset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<RankVolBean>() {
                    override fun onSuccess(t: List<RankVolBean>?, total: Int) {
                        // Sorts by amount from largest to smallest, counting a null or empty
                        // amount as 0.0. For example, amounts "5", "", "12" sort as "12", "5", "".
                        val targetList = t?.sortedByDescending { if (it.amount.isNullOrEmpty()) 0.0 else it.amount.toDouble() }

                        // A new list is built on each load and only stored once it is filled.
                        val rows = ArrayList<RankVolBean>()

                        // keep at most the top 10 entries with a positive amount
                        if (!targetList.isNullOrEmpty()) {
                            // Stops at the first of: index 10, an empty amount, or an amount that
                            // is not above zero. Because the list is sorted, this keeps exactly
                            // the positive rows, at most ten. For example, 12, 5, 3, 0 keeps 12,
                            // 5, 3.
                            var i = 0
                            while (i < targetList.size) {
                                val tempBean = targetList[i]
                                if (i >= 10 || tempBean.amount.isNullOrEmpty() || !(tempBean.amount.toDouble() > 0)) {
                                    break
                                }
                                rows.add(tempBean)
                                i++
                            }
                        }
                        // Stored before startWebSocket, because every start method subscribes from
                        // list and returns early when it is empty.
                        list = rows

                        if (adapter != null) adapter!!.setData(list)
                        // Reconnects on every load so the socket subscriptions match the new rows.
                        startWebSocket()

                        // An empty result shows empty_view in place of the ranking list.
                        if (list.isNullOrEmpty()) {
                            recycler_view?.isVisible = false
                            empty_view?.isVisible = true
                        } else {
                            recycler_view?.isVisible = true
                            empty_view?.isVisible = false
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Clearing list makes startWebSocket close the old socket and then return
                        // in the start method, so no socket stays open for a failed load.
                        list = ArrayList()
                        if (adapter != null) adapter!!.setData(list)
                        startWebSocket()
                        recycler_view?.isVisible = false
                        empty_view?.isVisible = true
                    }
                })
    }

    /**
     * Closes first, then opens one socket for the current exchange, but only while the fragment is
     * shown. The close is asynchronous; the new socket is stored right away, so the old socket's
     * onClosed fails its identity check.
     */
    private fun startWebSocket() {
        stopWebSocket()

        if (isFragmentVisible) {
            when (exchange) {
                "binance" -> {
                    startBianWebSocket()
                }
                "huobi" -> {
                    startHuobiWebSocket()
                }
                "coinbasepro" -> {
                    startCoinbaseWebSocket()
                }
                "indodax" -> {
                    startIndodaxWebSocket()
                }
                "kraken" -> {
                    startKrakenWebSocket()
                }
            }
        }
    }

    private fun stopWebSocket() {
        // 1000 is the normal-closure code; nothing happens when no socket exists.
        mTickerSocket?.close(1000, null)
    }

    private fun startBianWebSocket() {
        if (list.isNullOrEmpty() || webSocketLoading)
            return

        webSocketLoading = true
        var symbols: String? = null
        // Joins every row into one combined stream path. For example, rows BTCUSDT and ETHUSDT
        // give "btcusdt@miniTicker/ethusdt@miniTicker".
        list!!.forEachIndexed { index, item ->
            if (index == 0) {
                symbols = "${item.symbol.lowercase()}@miniTicker"
            } else {
                symbols = "$symbols/${item.symbol.lowercase()}@miniTicker"
            }
        }

        // The subscription is in the URL itself, so onOpen sends nothing; the host is read from
        // BinanceHttpManager at call time.
        mTickerSocket = WebSocketClient.getInstance().getClient()
                .newWebSocket(Request.Builder().url(BinanceHttpManager.getWsUrl() + "/stream?streams=$symbols").build(), object : WebSocketHandler() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        super.onOpen(webSocket, response)
                        webSocketLoading = false
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        text.log("ws_binance_vol")
                        // Text that cannot be parsed as JSON is dropped without an error.
                        val json = try {
                            JSONObject(text)
                        } catch (e: Exception) {
                            null
                        }
                        val stream = json?.optString("stream")
                        // Only miniTicker frames are handled. Their data object is deserialized
                        // into BianTicker, or an empty object is used when data is missing.
                        if (json != null && stream != null && stream.endsWith("@miniTicker")) {
                            // 解析
                            val dataString = json.optJSONObject("data")?.toString() ?: "{}"
                            val bianTicker = Gson().fromJson(dataString, BianTicker::class.java)
                            ExchangeInfo.getInstance().updateBianMarket(bianTicker)
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        super.onFailure(webSocket, t, response)
                        webSocketLoading = false
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        super.onClosed(webSocket, code, reason)
                        // Only the socket this fragment still holds resets the shared fields.
                        if (mTickerSocket === webSocket) {
                            mTickerSocket = null
                            webSocketLoading = false
                        }
                    }
                })
    }

    private fun startHuobiWebSocket() {
        if (list.isNullOrEmpty() || webSocketLoading)
            return

        webSocketLoading = true
        // One market URL carries all rows; onOpen sends one subscription per row. For example,
        // BTCUSDT is sent as "market.btcusdt.detail".
        mTickerSocket = WebSocketClient.getInstance().getClient().newWebSocket(Request.Builder().url(HuobiHttpManager.getWsMarketUrl()).build(), object : WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false

                list?.forEach {
                    webSocket.send("{\"sub\":\"market.${it.symbol.lowercase()}.detail\"}")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames arrive in binary and are decoded by HuobiUtil.getWsMessage; a null result
                // drops the frame.
                val text = HuobiUtil.getWsMessage(bytes)
                if (text == null)
                    return
                text.log("ws_huobi_vol")

                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }

                // A ping is answered with a pong carrying the same value before any ticker
                // handling.
                if (json != null && json.has("ping")) {
                    // 火币
                    webSocket.send("{\"pong\": ${json.optString("ping")}}")
                    return
                }

                val ch = json?.optString("ch")
                // A missing ts defaults to 0.
                val ts = json?.optLong("ts") ?: 0
                if (json != null
                        && ch != null && ch.lowercase().endsWith(".detail")) {
                    // For example, "market.btcusdt.detail" splits into three parts, and the middle
                    // part "btcusdt" is copied onto the ticker along with the message's ts.
                    val arr = ch.split(".")
                    if (arr.size == 3) {
                        val symbol = arr[1]
                        val dataString = json.optJSONObject("tick")?.toString() ?: "{}"
                        val huobiTicker = Gson().fromJson(dataString, HuobiTicker::class.java)
                        huobiTicker?.symbol = symbol
                        huobiTicker?.ts = ts
                        ExchangeInfo.getInstance().updateHuobiMarket(huobiTicker)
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

    private fun startCoinbaseWebSocket() {
        if (list.isNullOrEmpty() || webSocketLoading)
            return

        webSocketLoading = true
        // Sends one subscribe message on the "ticker" channel, listing a product id for each row.
        mTickerSocket = WebSocketClient.getInstance().getClient().newWebSocket(Request.Builder().url(CoinbaseHttpManager.getWsMarketUrl()).build(), object : WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false

                val json = JsonObject()
                json.addProperty("type", "subscribe")
                val channels = JsonArray()
                channels.add("ticker")
                json.add("channels", channels)
                val productIds = JsonArray()
                list?.forEach {
                    val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol("coinbasepro", it.symbol)
                    // Builds the id from the exchange symbol's base and quote in upper case. For
                    // example, base "btc" and quote "usd" give "BTC-USD". Otherwise the id comes
                    // from getCoinbaseProductId, and null or empty ids are left out.
                    val productId = if (exchangeSymbol != null) {
                        "${ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, it.symbol).uppercase()}-" +
                                ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, it.symbol).uppercase()
                    } else {
                        ExchangeInfo.getInstance().getCoinbaseProductId(it.symbol)
                    }

                    if (!productId.isNullOrEmpty()) {
                        productIds.add(productId)
                    }
                }
                json.add("product_ids", productIds)

                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_coinbase_vol")
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }

                // Only "ticker" messages are handled; the whole text is deserialized and its
                // product_id is mapped back to the app symbol.
                if (json?.optString("type") == "ticker") {
                    val cbWsTicker = Gson().fromJson(text, CoinbaseWsTicker::class.java)
                    if (cbWsTicker != null) {
                        val symbol = ExchangeInfo.getInstance().getCoinbaseSymbol(cbWsTicker.product_id)
                        // The 24h high, price, low, open, volume and 30-day volume are passed to
                        // CoinbaseTicker in this positional order.
                        val cbTicker = CoinbaseTicker(cbWsTicker.high_24h, cbWsTicker.price, cbWsTicker.low_24h,
                                cbWsTicker.open_24h, cbWsTicker.volume_24h, cbWsTicker.volume_30d, symbol)
                        ExchangeInfo.getInstance().updateCoinbaseMarket(cbTicker)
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

    private fun startIndodaxWebSocket() {
        if (list.isNullOrEmpty() || webSocketLoading)
            return

        webSocketLoading = true
        // The connection needs two steps: onOpen sends an authentication message with id 1, and
        // the reply carrying id 1 triggers the subscriptions in onMessage.
        mTickerSocket = WebSocketClient.getInstance().getClient().newWebSocket(Request.Builder().url(IndodaxHttpManager.getWsMarketUrl()).build(), object : WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false

                val json = JsonObject()

                val params = JsonObject()
                params.addProperty("token", IndodaxHttpManager.AUTH_TOKEN)
                json.add("params", params)
                json.addProperty("id", 1)

                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_indodax_home")

                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }

                // Every subscription uses id 2, so the replies it produces never match this branch
                // again.
                if (json?.optInt("id") == 1) {
                    // 返回令牌后，订阅市场概览
                    val subJson = JsonObject()
                    subJson.addProperty("method", 1)
                    subJson.addProperty("id", 2)
                    val subParams = JsonObject()
                    subParams.addProperty("channel", "market:summary-24h")
                    subJson.add("params", subParams)

                    webSocket.send(subJson.toString())

                    // 订阅指定交易对
                    list?.forEach {
                        val marketJson = JsonObject()
                        marketJson.addProperty("method", 1)
                        marketJson.addProperty("id", 2)
                        val marketParams = JsonObject()
                        marketParams.addProperty("channel", "chart:tick-${it.symbol.lowercase()}")
                        marketJson.add("params", marketParams)

                        webSocket.send(marketJson.toString())
                    }
                }

                // The same message is also checked for channel data after the handshake branch
                // above.
                val result = json?.optJSONObject("result")
                val channel = result?.optString("channel")
                if (channel == "market:summary-24h") {
                    // 总概
                    val data = result!!.optJSONObject("data")?.optJSONArray("data")
                    // Each summary row is parsed as a string list, with index 0 as the symbol and
                    // index 5 as the quote volume. Rows with an empty symbol are skipped.
                    if (data?.length() ?: 0 > 0) {
                        for (i in 0 until data!!.length()) {
                            val item = com.alibaba.fastjson.JSONObject.parseObject(data.get(i).toString(), object : TypeToken<ArrayList<String>>(){}.type) as ArrayList<String>
                            val symbol = if (item.size > 0) item[0] else null
                            val quoteVol = if (item.size > 5) item[5] else null
                            if (!symbol.isNullOrEmpty()) {
                                ExchangeInfo.getInstance().updateIndodaxPrice24h(IndodaxWsTicker(symbol, null, quoteVol))
                            }
                        }
                    }
                } else if (json != null && channel != null && channel.startsWith("chart:tick-")) {
                    // 最近成交价
                    val symbol = channel.replace("chart:tick-", "")
                    val data = result!!.optJSONObject("data")?.optJSONArray("data")
                    if ((data?.length() ?: 0) > 0) {
                        // Only the first row is used, and index 2 of that row is the last price.
                        val item = com.alibaba.fastjson.JSONObject.parseObject(data!!.get(0).toString(), object : TypeToken<ArrayList<String>>(){}.type) as ArrayList<String>
                        val price = if (item.size > 2) item[2] else null
                        ExchangeInfo.getInstance().updateIndodaxMarket(IndodaxWsTicker(symbol, price))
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

    /**
     * Subscribes to "ticker" using each row's wsname; rows with no exchange symbol for "kraken"
     * are left out.
     */
    private fun startKrakenWebSocket() {
        if (list.isNullOrEmpty() || webSocketLoading)
            return

        webSocketLoading = true
        mTickerSocket = WebSocketClient.getInstance().getClient().newWebSocket(Request.Builder().url(KrakenHttpManager.getWsMarketUrl()).build(), object : WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false

                val json = JsonObject()
                json.addProperty("event", "subscribe")

                val subscription = JsonObject()
                subscription.addProperty("name", "ticker")
                json.add("subscription", subscription)

                val pair = JsonArray()
                list?.forEach {
                    val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol("kraken", it.symbol)
                    if (exchangeSymbol != null) {
                        pair.add(exchangeSymbol.wsname)
                    }
                }

                json.add("pair", pair)

                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Object frames are skipped; only array frames are parsed as ticker data.
                if (KrakenUtil.isJsonObject(text))
                    return
                text.log("ws_kraken_home")

                try {
                    val arr = JSONArray(text)
                    // Expects index 1 to hold the ticker object, index 2 the channel name and
                    // index 3 a pair such as "A/B". Both sides of the pair are mapped through
                    // getWsAssetAltName and concatenated to form the app symbol.
                    if (arr[2] == "ticker") {
                        val pair = arr[3].toString()
                        val pair1 = pair.split("/")[0]
                        val pair2 = pair.split("/")[1]
                        val symbol = KrakenUtil.getWsAssetAltName(pair1) + KrakenUtil.getWsAssetAltName(pair2)
                        val ticker = Gson().fromJson(arr.getJSONObject(1).toString(), KrakenWsTicker::class.java)
                        ticker?.symbol = symbol
                        ExchangeInfo.getInstance().updateKrakenMarket(ticker)
                    }
                } catch (e: Exception) {
                    // A short array or a pair without a slash throws, and the frame is printed and
                    // dropped.
                    e.printStackTrace()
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
}

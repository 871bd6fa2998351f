/*
 * Shows, for one exchange, up to ten trading pairs with the highest positive rate in the chosen
 * quote asset, and keeps their prices live over one WebSocket per exchange. The exchange comes
 * from the fragment arguments or from refreshExchange, and the quote asset from the horizontal
 * quote list. Either change calls tradeCount, which fetches the ranking, stores it in list and
 * then reopens the socket. Socket handlers only push tickers into ExchangeInfo, and the list is
 * redrawn by the RxBus subscriber set up in initObservable. Visibility, set through resume or
 * setVisible, gates both socket opening and redraws, and onStop closes the socket.
 */
package com.elmevex.royalq.home

import android.os.Bundle
import android.view.View
import androidx.core.widget.NestedScrollView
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
import com.elmevex.royalq.home.adapter.RankHotAdapter
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.module.RankHotBean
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
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * init must run after the view exists, because init and initQuoteView look up their lists through
 * requireView.
 */
class RankHotFragment : BaseFragment() {

    /**
     * Exchange key used to match RxBus events and to pick the socket handler. Only "binance",
     * "huobi", "coinbasepro", "indodax" and "kraken" have behaviour here; any other value opens no
     * socket and ignores the exchange-specific events.
     */
    private var exchange = "binance"
    private var adapter: RankHotAdapter? = null
    /**
     * True from the moment a connection is requested until onOpen, onFailure or the current
     * socket's onClosed. While it is true, every start*WebSocket method returns without opening
     * another socket.
     */
    private var webSocketLoading = false
    /**
     * The fragment's single ticker socket. stopWebSocket asks it to close, and only the onClosed
     * of this same socket clears the field, so a late close from a replaced socket leaves the
     * newer reference alone.
     */
    private var mTickerSocket: WebSocket? = null
    /**
     * Set by resume and setVisible. While false, startWebSocket opens nothing and price or
     * exchange events do not redraw the list.
     */
    private var isFragmentVisible = false
    private var observable: Observable<RxBusBean>? = null
    /**
     * Quote asset sent with tradeCount. refreshQuotes resets it to the first entry of the quote
     * list, and a tap in the quote list changes it.
     */
    private var quoteAsset: String = "USDT"

    /**
     * Registers one RxBus subscriber for the fragment's lifetime, which onDestroy unregisters.
     * Each branch first checks that the event belongs to the current exchange, so events for other
     * exchanges fall through. BUS_UPDATE_MARKET is the only event handled whatever the exchange.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe(Consumer<RxBusBean> { bean: RxBusBean ->
            if ((bean.id == BusConstants.BUS_BIAN_MARKET && exchange == "binance") ||
                (bean.id == BusConstants.BUS_HUOBI_MARKET && exchange == "huobi") ||
                (bean.id == BusConstants.BUS_COINBASE_MARKET && exchange == "coinbasepro") ||
                (bean.id == BusConstants.BUS_INDODAX_MARKET && exchange == "indodax") ||
                (bean.id == BusConstants.BUS_KRAKEN_MARKET && exchange == "kraken")) {
                // 币种价格更新
                if (isFragmentVisible) {
                    // Price ticks reach the adapter only while visible. The adapter gets the
                    // ranking RecyclerView and its LinearLayoutManager instead of a full
                    // notifyDataSetChanged.
                    adapter?.updateLastPrice(
                        requireView().findViewById(R.id.recycler_view),
                        requireView().findViewById<RecyclerView?>(R.id.recycler_view).layoutManager as LinearLayoutManager
                    )
                }
            } else if ((bean.id == BusConstants.BUS_UPDATE_BINANCE_EXCHANGE && exchange == "binance") ||
                (bean.id == BusConstants.BUS_UPDATE_HUOBI_EXCHANGE && exchange == "huobi") ||
                (bean.id == BusConstants.BUS_UPDATE_COINBASE_EXCHANGE && exchange == "coinbasepro") ||
                (bean.id == BusConstants.BUS_UPDATE_INDODAX_EXCHANGE && exchange == "indodax") ||
                (bean.id == BusConstants.BUS_UPDATE_KRAKEN_EXCHANGE && exchange == "kraken")) {
                if (isFragmentVisible) {
                    // Exchange data changed for this exchange, so all rows are rebound while
                    // visible.
                    adapter?.notifyDataSetChanged()
                }
            } else if (bean.id == BusConstants.BUS_UPDATE_MARKET) {
                if (isFragmentVisible) {
                    adapter?.notifyDataSetChanged()
                }
            } else if (bean.id == BusConstants.BUS_UPDATE_BIAN_HOST && exchange == "binance") {
                // startWebSocket closes the current socket and, when visible with a filled list,
                // opens one to whatever BinanceHttpManager.wsUrl gives at that time.
                startWebSocket()
            } else if ((bean.id == BusConstants.BUS_REFRESH_BINANCE_QUOTE && exchange == "binance") ||
                (bean.id == BusConstants.BUS_REFRESH_HUOBI_QUOTE && exchange == "huobi") ||
                (bean.id == BusConstants.BUS_REFRESH_COINBASE_QUOTE && exchange == "coinbasepro") ||
                (bean.id == BusConstants.BUS_REFRESH_INDODAX_QUOTE && exchange == "indodax") ||
                (bean.id == BusConstants.BUS_REFRESH_KRAKEN_QUOTE && exchange == "kraken")) {
                // 计价设置
                refreshQuotes()
            }
        })
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initObservable()

        // Must be set before initQuoteView, because refreshQuotes inside it loads the quote list
        // for exchange. A missing argument falls back to "binance".
        exchange = arguments?.getString(EXTRA_EXCHANGE) ?: "binance"

        initQuoteView()

        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(requireContext())
        // The adapter gets the exchange here; later changes reach it through switchExchange in
        // refreshExchange.
        adapter = RankHotAdapter(requireContext(), exchange)
        adapter!!.setOnItemClickListener(object : RankHotAdapter.OnItemClickListener {
            // The detail screen opens with the exchange passed in by the adapter, not with this
            // fragment's field.
            override fun onItemClick(
                exchange: String,
                item: RankHotBean
            ) {
                // 跳转策略详情页面
                StrategyDetailsActivity.start(requireContext(), exchange, item.symbol)
            }
        })
        // No ranking is loaded here. The first tradeCount comes from resume, setVisible(true) or a
        // tap on a quote.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    /**
     * Builds the horizontal quote list. A tap makes that quote current and reloads the ranking for
     * it.
     */
    private fun initQuoteView() {
        // 初始化计价币种列表
        requireView().findViewById<RecyclerView?>(R.id.recycler_quote).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        quoteAdapter = QuoteAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_quote).adapter = quoteAdapter
        quoteAdapter!!.setOnItemClickListener(object : QuoteAdapter.OnItemClickListener {
            override fun onItemClick(
                position: Int,
                item: String
            ) {
                // Set before tradeCount because the request reads quoteAsset when it is built.
                quoteAsset = item
                tradeCount()
            }
        })
        // Fills the quote list and sets quoteAsset to its first entry, so the first request
        // already uses a quote from this exchange's list.
        refreshQuotes()
    }
    /**
     * Stays null until initQuoteView runs. If refreshQuotes runs earlier, it only resets
     * quoteAsset.
     */
    private var quoteAdapter : QuoteAdapter? = null

    // 外部触发
    fun resume() {
        // Marks the fragment visible and reloads every time, even if it was already visible;
        // tradeCount then reopens the socket.
        isFragmentVisible = true
        tradeCount()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_rank_hot
    }

    // 设置是否显示
    fun setVisible(visible: Boolean) {
        // The flag is stored even before the view exists, so a later tradeCount sees it.
        isFragmentVisible = visible
        // Without a created view only the flag changes; tradeCount and stopWebSocket are not
        // called.
        if (isViewCreated) {
            if (visible) {
                tradeCount()
            } else {
                // Hiding closes the socket but keeps list and the adapter data. Showing again
                // fetches a fresh ranking.
                stopWebSocket()
            }
        }
    }

    override fun onStop() {
        // Closes the socket whenever the fragment stops. Only a later tradeCount result or a
        // Binance host event opens one again.
        stopWebSocket()
        super.onStop()
    }

    override fun onDestroy() {
        // Ends the subscriber from initObservable by handing RxBus back the observable it
        // returned.
        observable?.let {
            RxBus.getInstance().unregister(RxBusBean::class.java, it)
        }
        super.onDestroy()
    }


    // 切换交易所
    fun refreshExchange(exchange: String) {
        // Same exchange: nothing reloads, not even the quotes.
        if (this.exchange == exchange) {
            return
        }
        this.exchange = exchange
        // Order matters. refreshQuotes first resets quoteAsset for the new exchange, so tradeCount
        // asks for a quote from that exchange's list.
        refreshQuotes()
        adapter?.switchExchange(exchange)
        tradeCount()
    }

    /**
     * Loads the quote list for exchange from SystemCenter. A null or empty list becomes a single
     * USDT entry, so newList[0] always exists. The selection always returns to the first quote:
     * with [USDT, USDC] and USDC selected, quoteAsset becomes USDT.
     */
    private fun refreshQuotes() {
        val list = SystemCenter.getInstance().getQuoteList(exchange)
        val newList = java.util.ArrayList<QuoteBean>()
        if (list.isNullOrEmpty()) {
            newList.add(QuoteBean("USDT", exchange, "15"))
        } else {
            newList.addAll(list)
        }

        quoteAsset = newList[0].quote
        quoteAdapter?.setData(newList)
    }

    /**
     * Volatile because the Huobi, Coinbase and Kraken onOpen handlers read it on OkHttp threads,
     * while tradeCount replaces it on the main thread.
     */
    @Volatile
    private var list: ArrayList<RankHotBean>? = null

    /**
     * Fetches the ranking for exchange and quoteAsset. The loading dialog is shown here and
     * dismissed in doFinally, whether the call succeeds, fails or is disposed. Results arrive on
     * the main thread, where list, the adapter and the views are updated and the socket is
     * restarted.
     */
    private fun tradeCount() {
        showLoadingDialog()
        HttpManager.apiService.tradeCount(exchange, quoteAsset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<RankHotBean?>() {
                // total is not used; only t is read.
                override fun onSuccess(t: List<RankHotBean?>?, total: Int) {
                    // 按 rate 降序
                    val newList: List<RankHotBean?>? = t?.sortedByDescending {
                        // Null or empty rates sort as 0.0, so they come after every positive rate.
                        if (it?.rate.isNullOrEmpty()) 0.0 else it!!.rate!!.toDouble()
                    }
                    // A new list is built on each load and only stored once it is filled.
                    val rows = ArrayList<RankHotBean>()
                    // 最多10条
                    if (!newList.isNullOrEmpty()) {
                        // Copies the leading entries and stops at the first one that is past the
                        // tenth, has no rate, or has a rate of 0 or less. After the sort, nothing
                        // beyond that point is positive. Example: rates 7, 4, 0, 2 sort to 7, 4,
                        // 2, 0 and give three rows; twelve positive rates give the first ten.
                        var i = 0
                        val size: Int = newList.size - 1
                        while (i <= size) {
                            val m: RankHotBean? = newList[i]
                            if (i < 10
                                && !m?.rate.isNullOrEmpty()
                                && m!!.rate!!.toDouble() > 0) {
                                rows.add(m)
                            } else {
                                break
                            }
                            i++
                        }
                    }
                    // list is assigned before startWebSocket because each start*WebSocket method
                    // returns early on an empty list. An empty ranking therefore leaves no socket
                    // open, since startWebSocket has already closed the old one.
                    list = rows
                    adapter?.setData(list)
                    startWebSocket()
                    // An empty result swaps the list for the empty view.
                    if (list.isNullOrEmpty()) {
                        view?.findViewById<RecyclerView>(R.id.recycler_view)?.visibility = View.GONE
                        view?.findViewById<NestedScrollView>(R.id.empty_view)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<RecyclerView>(R.id.recycler_view)?.visibility = View.VISIBLE
                        view?.findViewById<NestedScrollView>(R.id.empty_view)?.visibility = View.GONE
                    }
                }

                override fun onError(e: Throwable) {
                    // A failed request is treated like an empty ranking: rows cleared, old socket
                    // closed and none reopened, empty view shown.
                    list = ArrayList()
                    adapter?.setData(list)
                    startWebSocket()
                    view?.findViewById<RecyclerView>(R.id.recycler_view)?.visibility = View.GONE
                    view?.findViewById<NestedScrollView>(R.id.empty_view)?.visibility = View.VISIBLE
                }

            })
    }



    /**
     * Always closes the current socket first, then opens one only while visible. The exchange name
     * picks the handler, and a name outside the five listed opens nothing.
     */
    private fun startWebSocket() {
        stopWebSocket()

        if (!isFragmentVisible) {
            return
        }
        when (exchange) {
            "kraken" -> {
                startKrakenWebSocket()
            }

            "coinbasepro" -> {
                startCoinbaseWebSocket()
            }

            "binance" -> {
                startBianWebSocket()
            }

            "huobi" -> {
                startHuobiWebSocket()
            }

            "indodax" -> {
                startIndodaxWebSocket()
            }
        }
    }

    private fun stopWebSocket() {
        // Code 1000 is the WebSocket normal-closure status. mTickerSocket is cleared later in that
        // socket's onClosed, not here.
        mTickerSocket?.close(1000, null)
    }

    /**
     * Binance takes its subscriptions in the URL, so list is read here on the calling thread
     * rather than in onOpen.
     */
    private fun startBianWebSocket() {
        if (list.isNullOrEmpty()) return
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        var streams: String? = null
        // Joins one stream per row with "/". Rows BTCUSDT and ETHUSDT give
        // "btcusdt@miniTicker/ethusdt@miniTicker". Every symbol must be non-null.
        list?.forEachIndexed { i, trade ->
            streams = if (i == 0) {
                "${trade.symbol!!.lowercase(Locale.getDefault())}@miniTicker"
            } else {
                "$streams/${trade.symbol!!.lowercase(Locale.getDefault())}@miniTicker"
            }
        }
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            Request.Builder()
                .url("${BinanceHttpManager.wsUrl}/stream?streams=$streams")
                .build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    // Only clears the flag; nothing is sent because the streams are already in the
                    // URL.
                    webSocketLoading = false
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    text.log("ws_binance_hot")
                    // Frames that fail to parse become null and are dropped.
                    val bean = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    val stream = bean?.optString("stream")
                    if (bean != null && stream != null) {
                        // miniTicker
                        if (stream.endsWith("@miniTicker")) {
                            // The data object of each miniTicker frame is mapped to BianTicker and
                            // handed to ExchangeInfo. This handler never touches the adapter;
                            // redraws happen only in the RxBus subscriber.
                            val dataStr = bean.optJSONObject("data")?.toString() ?: "{}"
                            val data = Gson().fromJson(dataStr, BianTicker::class.java)
                            ExchangeInfo.getInstance().updateBianMarket(data)
                        }
                    }
                }

                // Only the flag is cleared; the socket is not reopened here.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    webSocketLoading = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    // Only the socket still held in mTickerSocket clears the field and the flag; a
                    // replaced socket closing later changes nothing.
                    if (mTickerSocket === webSocket) {
                        mTickerSocket = null
                        webSocketLoading = false
                    }
                }
            }
        )
    }

    /**
     * Huobi frames arrive as binary. Subscriptions go out once the connection opens, one per
     * ranked row.
     */
    private fun startHuobiWebSocket() {
        if (list.isNullOrEmpty()) return
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            Request.Builder()
                .url(HuobiHttpManager.getWsMarketUrl())
                .build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false

                    // 订阅
                    list?.forEach {
                        // For example, row BTCUSDT sends {"sub":"market.btcusdt.detail"}.
                        webSocket.send("{\"sub\":\"market.${it.symbol!!.lowercase(Locale.getDefault())}.detail\"}")
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // HuobiUtil.getWsMessage turns the binary frame into text; a null result drops
                    // the frame.
                    val text = HuobiUtil.getWsMessage(bytes) ?: return
                    text.log("ws_huobi_hot")
                    val bean = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    // Heartbeat: the ping value is sent back as {"pong": value}, and the frame
                    // goes no further.
                    if (bean?.has("ping") == true) {
                        webSocket.send("{\"pong\": ${bean.optString("ping")}}")
                        return
                    }

                    val ch = bean?.optString("ch")
                    val ts = bean?.optLong("ts") ?: 0L
                    // detail
                    if (ch?.lowercase(Locale.getDefault())?.endsWith(".detail") == true) {
                        val arr = ch!!.split(".")
                        if (arr.size == 3) {
                            val symbol = arr[1]
                            val dataStr = bean!!.optJSONObject("tick")?.toString() ?: "{}"
                            // The symbol from the channel and the frame's ts are set on the ticker
                            // before it goes to ExchangeInfo.
                            val data = Gson().fromJson(dataStr, HuobiTicker::class.java)
                            data?.symbol = symbol
                            data?.ts = ts
                            ExchangeInfo.getInstance().updateHuobiMarket(data)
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
            }
        )
    }

    private fun startCoinbaseWebSocket() {
        if (list.isNullOrEmpty()) return
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            Request.Builder()
                .url(CoinbaseHttpManager.getWsMarketUrl())
                .build(),
            object : WebSocketHandler() {
                // Coinbase gets one subscribe message that names the ticker channel and lists a
                // product id for each row.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false

                    // 订阅
                    val json = JsonObject()
                    json.addProperty("type", "subscribe")
                    val channels = JsonArray()
                    channels.add("ticker")
                    json.add("channels", channels)
                    val productIds = JsonArray()
                    list?.forEach {
                        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol("coinbasepro", it.symbol)
                        // When ExchangeInfo knows the pair, the id is BASE-QUOTE in upper case;
                        // base btc and quote usdt give BTC-USDT. Otherwise getCoinbaseProductId
                        // decides, and null or empty ids are left out.
                        val productId = if (exchangeSymbol != null) { // 先检查是否有
                            "${ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, it.symbol)!!.uppercase(Locale.getDefault())}-${ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, it.symbol)!!.uppercase(Locale.getDefault())}"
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
                    text.log("ws_coinbase_hot")
                    val bean = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    // Only frames whose type is ticker are used; every other type is ignored.
                    if (bean?.optString("type") == "ticker") {
                        val data = Gson().fromJson(text, CoinbaseWsTicker::class.java)
                        if (data != null) {
                            // The product id is mapped back to a symbol through ExchangeInfo
                            // before the fields are copied into CoinbaseTicker.
                            val symbol = ExchangeInfo.getInstance().getCoinbaseSymbol(data.product_id)
                            val tickerJson = CoinbaseTicker(
                                data.high_24h,
                                data.price,
                                data.low_24h,
                                data.open_24h,
                                data.volume_24h,
                                data.volume_30d,
                                symbol
                            )
                            ExchangeInfo.getInstance().updateCoinbaseMarket(tickerJson)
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
            }
        )
    }


    /**
     * Indodax uses two steps. onOpen sends the auth token with id 1, and a reply carrying id 1
     * triggers the channel subscriptions.
     */
    private fun startIndodaxWebSocket() {
        if (list.isNullOrEmpty()) return
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            Request.Builder()
                .url(IndodaxHttpManager.getWsMarketUrl())
                .build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false

                    // 订阅
                    val json = JsonObject()
                    val params = JsonObject()
                    params.addProperty("token", IndodaxHttpManager.AUTH_TOKEN)
                    json.add("params", params)
                    json.addProperty("id", 1)
                    webSocket.send(json.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    text.log("ws_indodax_home")
                    val bean = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }

                    // Every frame with id 1 subscribes again: one summary-24h channel for all
                    // pairs and one chart:tick channel per row, all sent with id 2.
                    if (bean?.optInt("id") == 1) {
                        val json = JsonObject()
                        json.addProperty("method", 1)
                        json.addProperty("id", 2)
                        val params = JsonObject()
                        params.addProperty("channel", "market:summary-24h")
                        json.add("params", params)
                        webSocket.send(json.toString())

                        // tick
                        list?.forEach {
                            val json = JsonObject()
                            json.addProperty("method", 1)
                            json.addProperty("id", 2)
                            val params = JsonObject()
                            // For example, row BTCIDR subscribes to chart:tick-btcidr.
                            params.addProperty("channel", "chart:tick-${it.symbol!!.lowercase(Locale.getDefault())}")
                            json.add("params", params)
                            webSocket.send(json.toString())
                        }
                    }
                    // Results are routed by channel name.
                    bean?.optJSONObject("result")?.let {
                        val channel = it.optString("channel")
                        if (channel == "market:summary-24h") { // 获取汇总信息（24 小时）
                            val arrs: JSONArray? = it?.optJSONObject("data")?.optJSONArray("data")
                            if (arrs != null && arrs.length() > 0) {
                                for (i in 0..arrs.length() - 1) {
                                    // Each row of data.data is parsed as a list of strings.
                                    // getOrNull keeps short rows from throwing.
                                    val arr: java.util.ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(arrs.get(i).toString(), object : TypeToken<java.util.ArrayList<String>>() {}.type)
                                    // 下标 0 为交易对，下标 5 用于 24 小时价格
                                    val symbol = arr.getOrNull(0)
                                    val low = arr.getOrNull(5)
                                    if (!symbol.isNullOrEmpty()) {
                                        // Index 5 is passed as the third IndodaxWsTicker argument,
                                        // with no price. Rows without a symbol are skipped.
                                        ExchangeInfo.getInstance().updateIndodaxPrice24h(IndodaxWsTicker(symbol, null, low))
                                    }
                                }
                            }
                        } else if (channel?.startsWith("chart:tick-") == true) {
                            // The symbol is the channel name without its prefix, so
                            // chart:tick-btcidr yields btcidr.
                            val symbol = it.optString("channel").replace("chart:tick-", "")
                            val arrs: JSONArray? = it?.optJSONObject("data")?.optJSONArray("data")
                            if (arrs != null && arrs.length() > 0) {
                                // Only the first row of the tick data is read. Its index 2 is the
                                // price, or null when the row is shorter.
                                val arr: java.util.ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(arrs.get(0).toString(), object : TypeToken<java.util.ArrayList<String>>() {}.type)
                                // 下标 2 为成交价
                                val price = arr.getOrNull(2)
                                ExchangeInfo.getInstance().updateIndodaxMarket(IndodaxWsTicker(symbol, price))
                            }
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
            }
        )
    }

    private fun startKrakenWebSocket() {
        if (list.isNullOrEmpty()) return
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(
            Request.Builder()
                .url(KrakenHttpManager.getWsMarketUrl())
                .build(),
            object : WebSocketHandler() {
                // Kraken gets one ticker subscription listing each row's wsname; rows that
                // ExchangeInfo cannot map are left out.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false

                    // 订阅
                    val json = JsonObject()
                    json.addProperty("event", "subscribe")
                    val subscription = JsonObject()
                    subscription.addProperty("name", "ticker")
                    json.add("subscription", subscription)
                    val paris = JsonArray()
                    list?.forEach {
                        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol("kraken", it.symbol)
                        if (exchangeSymbol != null) {
                            paris.add(exchangeSymbol.wsname)
                        }
                    }
                    json.add("pair", paris)
                    webSocket.send(json.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that KrakenUtil.isJsonObject accepts are not ticker data and are
                    // skipped without logging.
                    if (KrakenUtil.isJsonObject(text)) {
                        return
                    }
                    text.log("ws_kraken_home")
                    try {
                        val arr = JSONArray(text)
                        // Ticker frames are arrays: index 1 holds the ticker object, index 2 the
                        // channel name and index 3 the pair as base/quote.
                        if (arr.get(2) == "ticker") {
                            val p = arr.get(3).toString().split("/")
                            val base = p[0]
                            val quote = p[1]
                            // Both halves go through KrakenUtil.getWsAssetAltName and are joined
                            // with no separator.
                            val symbol = KrakenUtil.getWsAssetAltName(base) + KrakenUtil.getWsAssetAltName(quote)
                            val bd = arr.getJSONObject(1)
                            val data = Gson().fromJson(bd.toString(), KrakenWsTicker::class.java)
                            data?.symbol = symbol
                            ExchangeInfo.getInstance().updateKrakenMarket(data)
                        }
                    } catch (e: Exception) {
                        // Any parse or index error is printed and the frame is dropped; the socket
                        // stays open.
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
            }
        )
    }

    companion object {

        /**
         * Argument key that init reads; when it is missing, init falls back to "binance".
         */
        const val EXTRA_EXCHANGE = "extra_exchange"

        // 创建一个新的RankHotFragment实例并传递交易所参数
        fun newInstance(exchange: String): RankHotFragment {
            val fragment = RankHotFragment()
            val args = Bundle().apply {
                putString(EXTRA_EXCHANGE, exchange)
            }
            fragment.arguments = args
            return fragment
        }
    }
}

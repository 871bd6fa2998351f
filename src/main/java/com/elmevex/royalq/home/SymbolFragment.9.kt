package com.elmevex.royalq.home

import android.os.Bundle
import com.alibaba.fastjson.TypeReference
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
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
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler
import io.dcloud.baselib.log
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Fragment that opens one ticker WebSocket at a time, to Huobi, Coinbase, Indodax or Kraken, and
 * passes each parsed ticker to the ExchangeInfo singleton.
 */
class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(), BaseContract.View {
    private var mTickerSocket: WebSocket? = null
    /**
     * One flag is shared by all four start methods. While a connection is pending, any start call
     * for any exchange returns without queuing. The flag is cleared on open, failure or close, so
     * a later call can connect again.
     */
    private var webSocketLoading = false
    companion object {
        private const val EXTRA_EXCHANGE = "extra_exchange"

        /**
         * The exchange name goes into the arguments bundle, so Android can restore it when it
         * recreates the fragment.
         */
        fun newInstance(exchange: String): SymbolFragment {
            val f = SymbolFragment()
            val b = Bundle()
            b.putString(EXTRA_EXCHANGE, exchange)
            f.arguments = b
            return f
        }
    }

    private var exchange = "binance"

    // 启动火币WS
    private fun startHuobiWebSocket(symbolList: List<String>) {
        // With no symbols there is nothing to subscribe to, so no socket is opened.
        if (symbolList.isEmpty()) {
            return
        }
        if (webSocketLoading) {
            return
        }
        webSocketLoading = true
        val request = Request.Builder().url(HuobiHttpManager.wsMarketUrl).build()
        mTickerSocket = WebSocketClient.getInstance().client.newWebSocket(request, object : WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                webSocketLoading = false
                for (symbol in symbolList) {
                    webSocket.send("{\"sub\":\"market.${symbol.lowercase(Locale.getDefault())}.detail\"}")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                super.onMessage(webSocket, bytes)
                // Huobi sends frames as binary, so only this overload handles them. When
                // getWsMessage returns null the frame is dropped.
                val text = HuobiUtil.getWsMessage(bytes) ?: return
                text.log("ws_huobi_main")
                var json: JSONObject? = null
                var channel: String? = null
                var ts: Long = 0L
                try {
                    // Text that is not JSON leaves json null. Every check below is null-safe, so
                    // such a frame does nothing.
                    json = JSONObject(text)
                } catch (e: Exception) {

                }
                // Huobi需要pong
                if (json?.has("ping") == true) {
                    // The pong must echo the ping value. The return stops a ping frame from being
                    // parsed as a ticker.
                    webSocket.send("{\"pong\": ${json.optString("ping")}}")
                    return
                }
                channel = json?.optString("ch")
                // The timestamp comes from the outer frame, not from tick, and is 0 when absent.
                ts = json?.optLong("ts") ?: 0L
                if (channel?.lowercase(Locale.getDefault())?.endsWith(".detail") == true) {
                    // market.${symbol}.detail
                    if (channel.split(".").size == 3) {
                        val symbol = channel.split(".")[1]
                        // A missing tick becomes "{}", which still gives a ticker object with its
                        // fields left unset.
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
                mTickerSocket = null
                webSocketLoading = false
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
                    // The product id is built from the stored base and quote assets, so "btc" and
                    // "usd" give "BTC-USD". Without a stored entry, the lookup by symbol is used
                    // instead.
                    val exchange = ExchangeInfo.getInstance().getExchangeSymbol("coinbasepro", symbol)
                    val productId = if (exchange != null) {
                        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchange, symbol)
                        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchange, symbol)
                        "${baseAsset.uppercase(Locale.getDefault())}-${quoteAsset.uppercase(Locale.getDefault())}"
                    } else {
                        ExchangeInfo.getInstance().getCoinbaseProductId(symbol)
                    }
                    // Symbols with no product id are left out. The subscribe message is still
                    // sent, even if the list ends up empty.
                    if (!productId.isNullOrEmpty())
                        productIds.add(productId)
                }
                json.add("product_ids", productIds)
                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_coinbase_main")
                var json: JSONObject? = null
                val type: String?
                try {
                    json = JSONObject(text)
                } catch (e: Exception) {

                }
                type = json?.optString("type")
                // Only "ticker" frames are handled. Every other type is ignored.
                if (type == "ticker") {
                    // The whole frame is parsed a second time into the typed model. The JSONObject
                    // above is used only to read the type.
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
                mTickerSocket = null
                webSocketLoading = false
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
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                // Subscriptions cannot be sent yet. They go out only after the server answers this
                // message, which uses id 1.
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
                // optInt gives 0 when there is no id, so only the reply to the id 1 message starts
                // the subscriptions.
                val wsId = json?.optInt("id")
                if (wsId == 1) {
                    // 身份认证回执后订阅行情
                    val json1 = JsonObject()
                    json1.addProperty("method", 1)
                    // Every subscribe message uses id 2, so replies with that id never repeat the
                    // subscription step.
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
                        // For example, symbol "BTCIDR" subscribes to "chart:tick-btcidr".
                        params2.addProperty("channel", "chart:tick-" + symbol.lowercase(Locale.getDefault()))
                        json2.add("params", params2)
                        webSocket.send(json2.toString())
                    }
                }
                val result = json?.optJSONObject("result")
                val channel = result?.optString("channel")
                if (channel == "market:summary-24h") {
                    val data = json!!.optJSONObject("result")!!.optJSONObject("data")
                    val marketArray = data?.optJSONArray("data")
                    if (marketArray != null && marketArray.length() > 0) {
                        for (i in 0 until marketArray.length()) {
                            // Each entry is a JSON array of strings. Element 0 is taken as the
                            // price and element 5 as the volume. An index that is out of range
                            // gives null rather than an exception.
                            val marketArr: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(
                                marketArray.get(i).toString(),
                                object : TypeReference<ArrayList<String>>() {}.type
                            )
                            val lastPrice = if (marketArr.size > 0) marketArr[0] else null
                            val volume = if (marketArr.size > 5) marketArr[5] else null
                            // Entries without a price are skipped.
                            if (!lastPrice.isNullOrEmpty()) {
                                ExchangeInfo.getInstance().updateIndodaxPrice24h(
                                        IndodaxWsTicker(lastPrice, null, volume))
                            }
                        }
                    }
                } else if (channel != null && channel.startsWith("chart:tick-")) {
                    val symboltmp = json!!.optJSONObject("result")!!.optString("channel")
                    // The symbol is the channel suffix, so "chart:tick-btcidr" gives "btcidr".
                    val symbol = symboltmp.replace("chart:tick-", "")
                    val data = json.optJSONObject("result")!!.optJSONObject("data")
                    val marketArray = data?.optJSONArray("data")
                    if (marketArray != null && marketArray.length() > 0) {
                        // Only the first entry in the data array is used. The rest are ignored.
                        val marketArr: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(
                            marketArray.get(0).toString(),
                            object : TypeReference<ArrayList<String>>() {}.type
                        )
                        // lastPrice，即2索引
                        val lastPrice = if (marketArr.size > 2) marketArr[2] else null
                        // The ticker is passed on even when the array is too short to hold a
                        // price, in which case the price is null.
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
                mTickerSocket = null
                webSocketLoading = false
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
                        // Kraken subscribes by wsname. Symbols with no Kraken entry are left out
                        // of the pair list.
                        pair.add(exchange.wsname)
                    }
                }
                json.add("pair", pair)
                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {

                // Kraken sends events such as heartbeats and subscription status as JSON objects.
                // Ticker updates arrive as arrays, so objects are skipped.
                if (KrakenUtil.isJsonObject(text)) {
                    return
                }
                text.log("ws_kraken_main")
                try {
                    val msgArr = JSONArray(text)
                    // The array layout is [channel id, data, "ticker", pair]. Short or malformed
                    // arrays throw, and the catch below logs and drops them.
                    if (msgArr.get(2) == "ticker") {
                        val wsname = msgArr.get(3).toString()
                        val baseAsset = wsname.split("/")[0]
                        val quoteAsset = wsname.split("/")[1]
                        // For example, a pair "A/B" becomes the alt name of A followed by the alt
                        // name of B. This matches the key used for the other exchanges' tickers.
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
                // Only a close clears the socket reference. A failure clears just the loading
                // flag.
                mTickerSocket = null
                webSocketLoading = false
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_symbol
    }

}

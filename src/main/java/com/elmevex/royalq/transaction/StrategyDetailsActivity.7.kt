package com.elmevex.royalq.transaction

import android.view.View
import com.alibaba.fastjson.TypeReference
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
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
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler
import io.dcloud.baselib.log
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

// Ticker WebSocket subscriptions for the Huobi, Coinbase, Indodax and Kraken exchanges.
class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(), BaseContract.View, View.OnClickListener {

    private var symbol: String? = null
    private var exchangeSymbol: ExchangeSymbol? = null

    /**
     * Each start method overwrites this reference with its new socket.
     */
    private var mTickerSocket: WebSocket? = null

    private fun startHuobiWebSocket() {
        mTickerSocket = WebSocketClient.getInstance().getClient()
            .newWebSocket(Request.Builder().url(HuobiHttpManager.wsMarketUrl).build(), object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    // The topic uses the lower-cased symbol, for example "market.btcusdt.detail".
                    webSocket.send("{\"sub\":\"market.${symbol?.toLowerCase()}.detail\"}")
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Huobi sends binary frames. A frame that HuobiUtil.getWsMessage cannot turn
                    // into text yields null and is dropped.
                    val text = HuobiUtil.getWsMessage(bytes) ?: return
                    text.log("ws_huobi_detail")
                    val json = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    // Huobi pings must be answered with a pong echoing the same value. This runs
                    // before the null check because `json?.has` is false for an unparsed frame.
                    if (json?.has("ping") == true) {
                        webSocket.send("{\"pong\": ${json.optString("ping")}}")
                        return
                    }
                    json ?: return

                    val channel = json.optString("ch")
                    if (channel?.toLowerCase()?.endsWith(".detail") == true) {
                        val arr = channel.split(".")
                        // Only a three-part channel such as "market.btcusdt.detail" is accepted,
                        // and its middle part is taken as the symbol. This local symbol shadows
                        // the activity's field.
                        if (arr.size == 3) {
                            val symbol = arr[1]
                            // A frame without "tick" is parsed from "{}", so Gson gives a ticker
                            // with empty fields rather than skipping the update.
                            val detailJson = json.optJSONObject("tick")?.toString() ?: "{}"
                            val ticker = Gson().fromJson(detailJson, HuobiTicker::class.java)
                            ticker?.symbol = symbol
                            ExchangeInfo.getInstance().updateHuobiMarket(ticker)

                            if (ticker?.symbol.equals(symbol, true)) {
                                // A missing close price is passed on as "0".
                                val lastPrice = ticker?.close ?: "0"
                                runOnUiThread { priceTrigger(lastPrice) }
                            }
                        }
                    }
                }
            })
    }

    private fun startCoinbaseWebSocket() {
        mTickerSocket = WebSocketClient.getInstance().getClient()
            .newWebSocket(Request.Builder().url(CoinbaseHttpManager.wsMarketUrl).build(), object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    val json = JsonObject()
                    json.addProperty("type", "subscribe")
                    val channels = JsonArray()
                    channels.add("ticker")
                    json.add("channels", channels)
                    val productIds = JsonArray()
                    val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol("coinbasepro", symbol)
                    // A known symbol becomes "BASE-QUOTE" in upper case, for example "BTC-USD".
                    // Otherwise the product id is looked up directly.
                    val productId = if (exchangeSymbol != null) {
                        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, symbol)
                        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, symbol)
                        "${baseAsset.toUpperCase()}-${quoteAsset.toUpperCase()}"
                    } else {
                        ExchangeInfo.getInstance().getCoinbaseProductId(symbol)
                    }
                    // If no product id resolves, the subscription is still sent with an empty
                    // product_ids array.
                    if (!productId.isNullOrEmpty()) {
                        productIds.add(productId)
                    }
                    json.add("product_ids", productIds)

                    webSocket.send(json.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    text.log("ws_coinbase_detail")
                    val json = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }

                    // Only "ticker" messages are handled. Other types and unparseable text are
                    // ignored.
                    if (json?.optString("type") == "ticker") {
                        val wsTicker = Gson().fromJson(text, CoinbaseWsTicker::class.java)
                        wsTicker?.let {
                            val symbol = ExchangeInfo.getInstance().getCoinbaseSymbol(it.product_id)
                            val ticker = CoinbaseTicker(it.high_24h, it.price, it.low_24h, it.open_24h, it.volume_24h, it.volume_30d, symbol)
                            ExchangeInfo.getInstance().updateCoinbaseMarket(ticker)

                            // Price updates run on the UI thread because socket callbacks arrive
                            // off the main thread.
                            runOnUiThread { priceTrigger(it.price) }
                        }
                    }
                }
            })
    }

    private fun startIndodaxWebSocket() {
        mTickerSocket = WebSocketClient.getInstance().getClient()
            .newWebSocket(Request.Builder().url(IndodaxHttpManager.wsMarketUrl).build(), object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    val json = JsonObject()
                    val params = JsonObject()
                    params.addProperty("token", IndodaxHttpManager.AUTH_TOKEN)
                    json.add("params", params)
                    // Id 1 marks the token request. Its reply triggers the channel subscriptions
                    // in onMessage.
                    json.addProperty("id", 1)

                    webSocket.send(json.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    text.log("ws_indodax_detail")
                    val json = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }

                    // Reply to the token request: subscribe to the 24h summary and the symbol's tick channel
                    if (json?.optInt("id") == 1) {
                        val json2 = JsonObject()
                        json2.addProperty("method", 1)
                        json2.addProperty("id", 2)
                        val params = JsonObject()
                        params.addProperty("channel", "market:summary-24h")
                        json2.add("params", params)

                        webSocket.send(json2.toString())

                        val json3 = JsonObject()
                        json3.addProperty("method", 1)
                        // Both subscriptions reuse id 2, so neither reply matches the id 1 check
                        // above.
                        json3.addProperty("id", 2)
                        val params2 = JsonObject()
                        params2.addProperty("channel", "chart:tick-${symbol?.toLowerCase()}")
                        json3.add("params", params2)

                        webSocket.send(json3.toString())
                    }

                    // Subscription data arrives under "result.channel". Replies with no result
                    // give a null channel and fall through both branches.
                    val message = json?.optJSONObject("result")
                    val channel = message?.optString("channel")

                    if (channel == "market:summary-24h") {
                        val summary = message!!.optJSONObject("data")
                        val priceList = summary?.optJSONArray("data")
                        priceList?.run {
                            if (length() > 0) {
                                for (index in 0 until length()) {
                                    // Each summary row is read as a list of strings. Element 0 is
                                    // the symbol and element 5 the average. Shorter rows give
                                    // null, and rows without a symbol are not stored.
                                    val data: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(get(index).toString(), object : TypeReference<ArrayList<String>>() {}.type)
                                    val symbol = if (data.size > 0) data[0] else null
                                    val average = if (data.size > 5) data[5] else null
                                    if (!symbol.isNullOrEmpty()) {
                                        ExchangeInfo.getInstance().updateIndodaxPrice24h(IndodaxWsTicker(symbol, null, average))
                                    }
                                }
                            }
                        }
                    } else if (channel?.startsWith("chart:tick-") == true) {
                        // "chart:tick-btcidr" becomes "btcidr".
                        val symbol = channel.replace("chart:tick-", "")
                        val ticker = message!!.optJSONObject("data")
                        val tickerList = ticker?.optJSONArray("data")
                        tickerList?.run {
                            if (length() > 0) {
                                // Only the first tick row is used, and its element 2 is the last
                                // price.
                                val data: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(get(0).toString(), object : TypeReference<ArrayList<String>>() {}.type)
                                val lastPrice = if (data.size > 2) data[2] else null
                                ExchangeInfo.getInstance().updateIndodaxMarket(IndodaxWsTicker(symbol, lastPrice))

                                // An empty price is still stored above but is not sent to the UI.
                                if (!lastPrice.isNullOrEmpty()) {
                                    runOnUiThread { priceTrigger(lastPrice) }
                                }
                            }
                        }
                    }
                }
            })
    }

    private fun startKrakenWebSocket() {
        mTickerSocket = WebSocketClient.getInstance().getClient()
            .newWebSocket(Request.Builder().url(KrakenHttpManager.wsMarketUrl).build(), object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    val json = JsonObject()
                    json.addProperty("event", "subscribe")
                    val subscription = JsonObject()
                    subscription.addProperty("name", "ticker")
                    json.add("subscription", subscription)
                    val pair = JsonArray()
                    val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol("kraken", symbol)
                    if (exchangeSymbol != null) {
                        // If the symbol is unknown for kraken, the pair list stays empty.
                        pair.add(exchangeSymbol.wsname)
                    }
                    json.add("pair", pair)

                    webSocket.send(json.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Kraken object frames are skipped, so only array frames reach the ticker
                    // parsing below.
                    if (KrakenUtil.isJsonObject(text)) return

                    text.log("ws_kraken_detail")
                    try {
                        val jsonArray = JSONArray(text)
                        // Ticker frames are arrays whose element 2 is the channel name, element 3
                        // the pair and element 1 the ticker object.
                        if (jsonArray[2] == "ticker") {
                            val containerName = jsonArray[3].toString()
                            // A pair such as "A/B" is split on "/". Each half is mapped through
                            // KrakenUtil.getWsAssetAltName, and the two results are joined into
                            // one symbol.
                            val mainCurrency = containerName.split("/")[0]
                            val exchangeCurrency = containerName.split("/")[1]
                            val symbol = KrakenUtil.getWsAssetAltName(mainCurrency) + KrakenUtil.getWsAssetAltName(exchangeCurrency)
                            val detailJson = jsonArray.getJSONObject(1).toString()
                            val ticker = Gson().fromJson(detailJson, KrakenWsTicker::class.java)
                            ticker?.symbol = symbol
                            ExchangeInfo.getInstance().updateKrakenMarket(ticker)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

}

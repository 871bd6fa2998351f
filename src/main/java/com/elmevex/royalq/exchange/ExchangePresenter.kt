/*
 * Fetches trading-pair rules and 24-hour tickers from Binance, Coinbase Pro, Huobi, Indodax and
 * Kraken, and stores them in the shared ExchangeInfo singleton under each exchange's string key.
 * The public entry points pick a per-exchange private request by that key. Each request runs on
 * the io scheduler, is delivered on the Android main thread, and is bound to the view's lifecycle.
 * Responses are mapped into ExchangeSymbol or exchange-specific ticker lists before storing.
 * Binance state is shared with ping through BinanceHttpManager.isPing. Kraken tickers can only be
 * matched after Kraken exchange info has been stored, because they are looked up by the pair keys
 * saved there.
 */
package com.elmevex.royalq.exchange

import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.exchange.binance.api.BinanceHttpManager
import com.elmevex.royalq.exchange.binance.api.BinanceObserver
import com.elmevex.royalq.exchange.binance.module.BianExchangeInfo
import com.elmevex.royalq.exchange.binance.module.BianLastPrice
import com.elmevex.royalq.exchange.binance.module.BianMarket
import com.elmevex.royalq.exchange.coinbase.api.CoinbaseHttpManager
import com.elmevex.royalq.exchange.coinbase.api.CoinbaseObserver
import com.elmevex.royalq.exchange.coinbase.module.CoinbaseSymbol
import com.elmevex.royalq.exchange.coinbase.module.CoinbaseTicker
import com.elmevex.royalq.exchange.huobi.api.HuobiHttpManager
import com.elmevex.royalq.exchange.huobi.api.HuobiObserver
import com.elmevex.royalq.exchange.huobi.module.HuobiSymbol
import com.elmevex.royalq.exchange.huobi.module.HuobiTicker
import com.elmevex.royalq.exchange.indodax.api.IndodaxHttpManager
import com.elmevex.royalq.exchange.indodax.module.IndodaxPair
import com.elmevex.royalq.exchange.indodax.module.IndodaxTicker
import com.elmevex.royalq.exchange.kraken.KrakenUtil
import com.elmevex.royalq.exchange.kraken.api.KrakenHttpManager
import com.elmevex.royalq.exchange.kraken.api.KrakenObserver
import com.elmevex.royalq.exchange.kraken.module.KrakenPair
import com.elmevex.royalq.exchange.kraken.module.KrakenTicker
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.mvp.BaseContract
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.Locale

/**
 * Every request's onError is empty, so a failed call leaves the previous ExchangeInfo contents
 * untouched. The one exception is getBinanceLastPrice, which reports the failure to its callback.
 */
class ExchangePresenter : BaseContract.Presenter() {

    /**
     * Only "binance" has a ping; any other exchange name makes this a no-op.
     */
    fun ping(exchange: String) {
        if (exchange == "binance") {
            pingBinanceExchange()
        }
    }

    /**
     * An exchange string that matches no branch does nothing, so callers must pass the exact
     * lowercase keys used here, such as "coinbasepro" rather than "coinbase".
     */
    fun getExchangeInfo(exchange: String) {
        when (exchange) {
            "binance" -> {
                getBinanceExchangeInfo()
            }
            "coinbasepro" -> {
                getCoinbaseExchangeInfo()
            }
            "huobi" -> {
                getHuobiExchangeInfo()
            }
            "indodax" -> {
                getIndodaxExchangeInfo()
            }
            "kraken" -> {
                getKrakenExchangeInfo()
            }
        }
    }

    /**
     * symbolList is read only for Kraken, whose ticker endpoint takes explicit pairs; the other
     * exchanges fetch all tickers in one call.
     */
    fun get24hr(exchange: String, symbolList: ArrayList<String>?) {
        when (exchange) {
            "binance" -> {
                getBinanceTickers()
            }
            "coinbasepro" -> {
                getCoinbaseTickers()
            }
            "huobi" -> {
                getHuobiTickers()
            }
            "indodax" -> {
                getIndodaxTickers()
            }
            "kraken" -> {
                // A null or empty list returns before any request, so Kraken tickers are neither
                // fetched nor cleared.
                if (symbolList.isNullOrEmpty()) return
                val sb = StringBuilder()
                // The symbols are joined with commas and no trailing separator, e.g.
                // ["XBTUSD","ETHUSD"] gives "XBTUSD,ETHUSD".
                symbolList.forEachIndexed { index, symbol ->
                    sb.append(symbol)
                    if (index < symbolList.size-1) {
                        sb.append(",")
                    }
                }
                getKrakenTickers(sb.toString())
            }
        }
    }

    private fun pingBinanceExchange() {
        // The flag is raised before the request so that getBinanceExchangeInfo skips its own
        // request while the ping is in flight.
        BinanceHttpManager.isPing = true
        BinanceHttpManager.apiService.ping("BTCUSDT")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .doFinally {
                    // doFinally runs on success, error or lifecycle disposal, so the flag cannot
                    // stay stuck at true and block exchange info for good.
                    BinanceHttpManager.isPing = false
                }
                .subscribe(object : BinanceObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        // A successful ping switches Binance requests to the exchange host and
                        // then posts BUS_UPDATE_BIAN_HOST on RxBus to announce the switch.
                        BinanceHttpManager.useExchangeUrl()
                        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_BIAN_HOST))
                    }

                    // On failure the current host is kept.
                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun getBinanceExchangeInfo() {
        // A call made while a ping is outstanding is dropped, not queued, so a caller needing the
        // data must request it again after the ping ends.
        if (BinanceHttpManager.isPing) {
            return
        }
        BinanceHttpManager.apiService.exchangeInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : BinanceObserver<BianExchangeInfo>() {
                    override fun onSuccess(t: BianExchangeInfo) {
                        // An empty or missing symbol list returns early and keeps any previously
                        // stored Binance symbols.
                        if (t.symbols.isNullOrEmpty()) return
                        val exchangeSymbolList = ArrayList<ExchangeSymbol>()
                        for (symbol in t.symbols) {
                            // These defaults stay in effect for any symbol whose filters lack the
                            // matching filter type.
                            var tickSize = "0.01"
                            var stepSize = "0.001"
                            var notional = "0"
                            // applyToMarket ends up true unless a MIN_NOTIONAL filter supplies its
                            // own value.
                            var applyToMarket: Boolean
                            if (!symbol.filters.isNullOrEmpty()) {
                                applyToMarket = true
                                for (filter in symbol.filters) {
                                    when {
                                        // Only PRICE_FILTER, LOT_SIZE and MIN_NOTIONAL are read;
                                        // any other filter type is ignored. If a type repeats, the
                                        // last one wins.
                                        filter.filterType == "PRICE_FILTER" -> {
                                            tickSize = filter.tickSize
                                        }
                                        filter.filterType == "LOT_SIZE" -> {
                                            stepSize = filter.stepSize
                                        }
                                        filter.filterType == "MIN_NOTIONAL" -> {
                                            notional = filter.minNotional
                                            applyToMarket = filter.applyToMarket
                                        }
                                    }
                                }
                            } else {
                                applyToMarket = true
                            }
                            // The increment strings go through OtherUtils.getDecimalNumber before
                            // use. The tick value fills both the third and sixth constructor
                            // slots, so one price increment serves both.
                            val tickSize2 = OtherUtils.getDecimalNumber(tickSize)
                            val stepSize2 = OtherUtils.getDecimalNumber(stepSize)
                            val exchangeSymbol = ExchangeSymbol(
                                    symbol.symbol, symbol.quoteAsset, symbol.baseAsset,
                                    tickSize2, stepSize2, tickSize2,
                                    notional, applyToMarket)
                            exchangeSymbolList.add(exchangeSymbol)
                        }
                        ExchangeInfo.getInstance().setExchangeInfo("binance", exchangeSymbolList)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun getHuobiExchangeInfo() {
        HuobiHttpManager.apiService.symbols()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : HuobiObserver<List<HuobiSymbol>>() {
                    override fun onSuccess(t: List<HuobiSymbol>?) {
                        // A null or empty response returns early and keeps the previous Huobi
                        // symbols.
                        if (t.isNullOrEmpty()) return
                        val exchangeSymbolList = ArrayList<ExchangeSymbol>()
                        for (symbol in t) {
                            // Huobi already reports precisions directly. Price precision, amount
                            // precision and value precision fill the three precision slots, and
                            // the flag is fixed at true.
                            val exchangeSymbol = ExchangeSymbol(
                                    symbol.symbol, symbol.quote_currency, symbol.base_currency,
                                    symbol.price_precision, symbol.amount_precision, symbol.value_precision,
                                    symbol.min_order_value, true)
                            exchangeSymbolList.add(exchangeSymbol)
                        }
                        ExchangeInfo.getInstance().setExchangeInfo("huobi", exchangeSymbolList)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun getCoinbaseExchangeInfo() {
        CoinbaseHttpManager.apiService.symbols()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : CoinbaseObserver<List<CoinbaseSymbol>>() {
                    override fun onSuccess(t: List<CoinbaseSymbol>?) {
                        if (t.isNullOrEmpty()) return
                        val exchangeSymbolList = ArrayList<ExchangeSymbol>()
                        for (symbol in t) {
                            val tickSize = OtherUtils.getDecimalNumber(symbol.quote_increment)
                            val stepSize = OtherUtils.getDecimalNumber(symbol.base_increment)
                            // Product ids such as "BTC-USD" lose their dash to become "BTCUSD",
                            // matching the dashless keys built by getCoinbaseTickers.
                            val exchangeSymbol = ExchangeSymbol(
                                    symbol.id.replace("-", ""), symbol.quote_currency, symbol.base_currency,
                                    tickSize, stepSize, tickSize,
                                    symbol.min_market_funds, true)
                            exchangeSymbolList.add(exchangeSymbol)
                        }
                        ExchangeInfo.getInstance().setExchangeInfo("coinbasepro", exchangeSymbolList)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun getIndodaxExchangeInfo() {
        IndodaxHttpManager.apiService.pairs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : CoinbaseObserver<List<IndodaxPair>>() {
                    override fun onSuccess(t: List<IndodaxPair>?) {
                        if (t.isNullOrEmpty()) return
                        val exchangeSymbolList = ArrayList<ExchangeSymbol>()
                        for (pair in t) {
                            // IDR-quoted pairs are priced in whole units
                            val tickSize = when {
                                // The comparison lowercases with the default locale. Any
                                // base_currency equal to "idr" in any case gets a tick value of 0;
                                // all other pairs use price_round.
                                pair.base_currency.lowercase(Locale.getDefault()) == "idr" -> 0
                                else -> pair.price_round
                            }
                            // base_currency fills the quote slot and traded_currency the base
                            // slot. price_round is passed as the step value and the flag is false.
                            val exchangeSymbol = ExchangeSymbol(
                                    pair.symbol, pair.base_currency, pair.traded_currency,
                                    tickSize, pair.price_round, tickSize,
                                    pair.trade_min_base_currency, false)
                            exchangeSymbolList.add(exchangeSymbol)
                        }
                        ExchangeInfo.getInstance().setExchangeInfo("indodax", exchangeSymbolList)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun getKrakenExchangeInfo() {
        KrakenHttpManager.apiService.assetPairs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : KrakenObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject?) {
                        // A missing "result" member falls back to "{}", which produces an empty
                        // list. Unlike the other exchanges, that empty list is still stored and
                        // replaces earlier Kraken symbols.
                        val result = t?.get("result")?.asJsonObject

                        val jsonStr = result?.toString() ?: "{}"
                        // fastjson parses the result into a map keyed by Kraken's own pair name.
                        // Each value is then turned back into text and decoded by Gson as a
                        // KrakenPair.
                        val krakenSymbols = JSONObject.parseObject<Map<String, Any>>(jsonStr,
                                object : TypeToken<Map<String, Any>>() {}.type)
                        val exchangeSymbolList = ArrayList<ExchangeSymbol>()
                        for (entry in krakenSymbols.entries) {
                            val krakenSymbol = Gson().fromJson(entry.value.toString(), KrakenPair::class.java)

                            // If Gson yields null, the precision defaults to 0 for price and 8 for
                            // lot.
                            val tickSize = krakenSymbol?.pair_decimals ?: 0
                            val stepSize = krakenSymbol?.lot_decimals ?: 8

                            val base = KrakenUtil.getBaseAltName(krakenSymbol?.base)
                            val quote = KrakenUtil.getQuoteAltName(krakenSymbol?.quote)
                            // The app-side symbol joins the alt names from KrakenUtil, base first
                            // and quote second.
                            val symbol = base + quote
                            val minBase: String? = krakenSymbol?.ordermin
                            // entry.key is kept alongside the symbol so that getKrakenTickers can
                            // map Kraken's response keys back to this ExchangeSymbol.
                            val exchangeSymbol = ExchangeSymbol(
                                    symbol, quote, base,
                                    tickSize, stepSize, tickSize,
                                    minBase, true, entry.key, krakenSymbol?.wsname)
                            exchangeSymbolList.add(exchangeSymbol)
                        }
                        ExchangeInfo.getInstance().setExchangeInfo("kraken", exchangeSymbolList)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    fun getBinanceTickers() {
        BinanceHttpManager.apiService.get24hr()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : BinanceObserver<List<BianMarket>>() {
                    override fun onSuccess(t: List<BianMarket>) {
                        // The ticker list is stored as received, with no filtering or mapping.
                        ExchangeInfo.getInstance().setBianMarket(t)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    /**
     * addBlock runs on the main thread with true after the prices are stored, or false on error.
     * It is not called if the lifecycle binding disposes the request first.
     */
    fun getBinanceLastPrice(addBlock: (Boolean) -> Unit) {
        BinanceHttpManager.apiService.lastPrice()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(view?.bindLifecycle())
            .subscribe(object : BinanceObserver<List<BianLastPrice>>() {
                override fun onSuccess(t: List<BianLastPrice>) {
                    ExchangeInfo.getInstance().setBianLastPrice(t)
                    addBlock(true)
                }

                override fun onError(e: Throwable) {
                    addBlock(false)
                }
            })
    }

    private fun getHuobiTickers() {
        HuobiHttpManager.apiService.tickers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : HuobiObserver<List<HuobiTicker>>() {
                    override fun onSuccess(t: List<HuobiTicker>?) {
                        // A null list from Huobi is passed through to setHuobiMarket unchanged.
                        ExchangeInfo.getInstance().setHuobiMarket(t)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun getCoinbaseTickers() {
        CoinbaseHttpManager.apiService.tickers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        val coinbaseTickers = ArrayList<CoinbaseTicker>()
                        val jsonStr = t.toString()
                        // The response is a map keyed by product id. Each value is parsed again so
                        // its "stats_24hour" object can be decoded into a CoinbaseTicker.
                        val coinbaseTickersMap = JSONObject.parseObject<Map<String, Any>>(jsonStr,
                                object : TypeToken<Map<String, Any>>() {}.type)
                        for (entry in coinbaseTickersMap.entries) {
                            // Dashes are removed from the key, e.g. "ETH-USD" becomes "ETHUSD",
                            // matching the symbols stored by getCoinbaseExchangeInfo.
                            val symbol = entry.key.replace("-", "")
                            val jsonObjStr = entry.value.toString()
                            val coinbaseTickersMap2 = JSONObject.parseObject<Map<String, Any>>(jsonObjStr,
                                    object : TypeToken<Map<String, Any>>() {}.type)
                            // Products without a "stats_24hour" entry produce null and are left
                            // out of the stored list.
                            val coinbaseTicker: CoinbaseTicker? = if (coinbaseTickersMap2.containsKey("stats_24hour")) {
                                Gson().fromJson(coinbaseTickersMap2["stats_24hour"].toString(), CoinbaseTicker::class.java)
                            } else {
                                null
                            }
                            coinbaseTicker?.symbol = symbol
                            coinbaseTicker?.let {
                                coinbaseTickers.add(it)
                            }
                        }
                        ExchangeInfo.getInstance().setCoinbaseMarket(coinbaseTickers)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun getIndodaxTickers() {
        IndodaxHttpManager.apiService.summaries()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        val indodaxTickers = ArrayList<IndodaxTicker>()
                        val jsonStr = t.toString()
                        val indodaxTickersMap = JSONObject.parseObject<Map<String, Any>>(jsonStr,
                                object : TypeToken<Map<String, Any>>() {}.type)
                        // If "tickers" is absent, an empty list is still passed to
                        // setIndodaxMarket, replacing earlier data.
                        if (indodaxTickersMap.containsKey("tickers")) {
                            val tickersMap = JSONObject.parseObject<Map<String, Any>>(indodaxTickersMap["tickers"].toString(),
                                    object : TypeToken<Map<String, Any>>() {}.type)
                            // prices_24h is optional. Without it openMap is null and no ticker
                            // gets an open price.
                            val openMap = if (indodaxTickersMap.containsKey("prices_24h")) JSONObject.parseObject<Map<String, Any>>(indodaxTickersMap["prices_24h"].toString(),
                                    object : TypeToken<Map<String, Any>>() {}.type) else null
                            for (entry in tickersMap.entries) {
                                // Keys like "btc_idr" become "btcidr". That stripped form is also
                                // the key used to look up the 24-hour open price.
                                val symbol = entry.key.replace("_", "")
                                val ticker: IndodaxTicker? = Gson().fromJson(entry.value.toString(), IndodaxTicker::class.java)
                                ticker?.symbol = symbol

                                var open = openMap?.get(symbol)?.toString() ?: ""
                                if (open.isNotEmpty()) {
                                    // non-IDR 24h prices are scaled by 1e8
                                    if (!entry.key.endsWith("_idr")) {
                                        // Division by an exact power of ten always has a finite
                                        // result, so BigDecimal.divide without a scale cannot
                                        // throw here. For example, "250000" becomes "0.0025".
                                        open = BigDecimal(open).divide(BigDecimal("100000000")).toPlainString()
                                    }
                                    // An empty or missing open value leaves whatever open the
                                    // decoded ticker already had.
                                    ticker?.open = open
                                }
                                ticker?.let {
                                    indodaxTickers.add(it)
                                }
                            }
                        }
                        ExchangeInfo.getInstance().setIndodaxMarket(indodaxTickers)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun getKrakenTickers(symbols: String) {
        KrakenHttpManager.apiService.ticker(symbols)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view?.bindLifecycle())
                .subscribe(object : KrakenObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject?) {
                        val krakenTickers = ArrayList<KrakenTicker>()
                        val result = t?.get("result")?.asJsonObject
                        val jsonStr = result?.toString() ?: "{}"
                        val krakenTickersEntries = JSONObject.parseObject<Map<String, Any>>(jsonStr,
                                object : TypeToken<Map<String, Any>>() {}.type)
                        for (entry in krakenTickersEntries.entries) {
                            // Each result key is Kraken's pair name. It is resolved through the
                            // keys saved by getKrakenExchangeInfo to recover the app symbol.
                            val ticker: KrakenTicker? = Gson().fromJson(entry.value.toString(), KrakenTicker::class.java)
                            val symbol = ExchangeInfo.getInstance().getExchangeSymbolForKey("kraken", entry.key)
                            // Tickers whose key is not yet in ExchangeInfo are dropped, so calling
                            // this before Kraken exchange info has loaded stores a shorter or even
                            // empty list.
                            if (ticker != null && symbol != null) {
                                ticker.symbol = symbol.symbol
                                krakenTickers.add(ticker)
                            }
                        }
                        // The list is stored even when empty, replacing earlier Kraken tickers.
                        ExchangeInfo.getInstance().setKrakenMarket(krakenTickers)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }
}

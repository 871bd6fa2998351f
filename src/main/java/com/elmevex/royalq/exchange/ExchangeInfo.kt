/*
 * Keeps one process-wide store of trading-pair metadata and live market rows for five exchanges,
 * and every method picks its exchange by the name constants. Pair metadata is loaded from SPUtils
 * when the instance is built, is replaced and saved again through setExchangeInfo, and is queried
 * for precision, minimum notional and base or quote assets. setSymbolCacheBean takes the server's
 * list of open pairs, fixes which symbols each market map accepts, and seeds them with a "0"
 * price. The set...Market methods then fill rows from REST snapshots, and the update...Market
 * methods patch them on an IO thread from streamed tickers. Changes reach the UI through RxBus
 * posts or through throttled UI tasks.
 */
package com.elmevex.royalq.exchange

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.exchange.binance.module.BianLastPrice
import com.elmevex.royalq.exchange.binance.module.BianMarket
import com.elmevex.royalq.exchange.binance.module.BianTicker
import com.elmevex.royalq.exchange.coinbase.module.CoinbaseTicker
import com.elmevex.royalq.exchange.huobi.module.HuobiTicker
import com.elmevex.royalq.exchange.indodax.module.IndodaxTicker
import com.elmevex.royalq.exchange.indodax.module.IndodaxWsTicker
import com.elmevex.royalq.exchange.kraken.module.KrakenTicker
import com.elmevex.royalq.exchange.kraken.module.KrakenWsTicker
import com.elmevex.royalq.exchange.module.ExchangeMarket
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.module.SupportSymbolBean
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxScheduler
import io.dcloud.baselib.rx.RxTimer
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserInfo
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

/**
 * A singleton with a private constructor: all state lives in one instance reached through the
 * companion, so every screen reads and writes the same lists and market maps.
 */
class ExchangeInfo private constructor() {
    /**
     * Pair metadata for each exchange, null until loaded from the cache or set. The lookups below
     * scan these lists in order and return the first match.
     */
    var bianSymbols: List<ExchangeSymbol>? = null //币安
    var huobiSymbols: List<ExchangeSymbol>? = null //火币
    var coinbaseSymbols: List<ExchangeSymbol>? = null //Coinbase
    var indodaxSymbols: List<ExchangeSymbol>? = null //Indodax
    var krakenSymbols: List<ExchangeSymbol>? = null //Kraken


    /**
     * Lower-cased symbols that the server reports as open for each exchange. They limit which REST
     * rows the set...Market methods accept, and each stays null until setSymbolCacheBean gets a
     * non-empty group for that exchange.
     */
    var bianSupportSymbols: ArrayList<String>? =
        null//币安平台支持的交易对
    var huobiSupportSymbols: ArrayList<String>? = null//火币平台支持的交易对
    var coinbaseSupportSymbols: ArrayList<String>? = null//Coinbase平台支持的交易对
    var indodaxSupportSymbols: ArrayList<String>? = null//Indodax平台支持的交易对
    var krakenSupportSymbols: ArrayList<String>? = null//Kraken平台支持的交易对

    /**
     * Time of the last UI refresh posted by each exchange's streaming update, compared with
     * updateLevel to throttle refreshes.
     */
    private var bianUpdateTime: Long = 0L
    private var huobiUpdateTime: Long = 0L
    private var coinbaseUpdateTime: Long = 0L
    private var indodaxUpdateTime: Long = 0L
    private var krakenUpdateTime: Long = 0L

    /**
     * Market rows keyed by lower-case symbol. Rows are only added or changed in place and never
     * removed here, so a row stays even after its symbol leaves the support list.
     */
    private val bianMarketMap = ConcurrentHashMap<String, ExchangeMarket>()//币安表格数据
    private val huobiMarketMap = ConcurrentHashMap<String, ExchangeMarket>()//火币表格数据
    private val coinbaseMarketMap = ConcurrentHashMap<String, ExchangeMarket>()//Coinbase表格数据
    private val indodaxMarketMap = ConcurrentHashMap<String, ExchangeMarket>()//Indodax表格数据
    private val krakenMarketMap = ConcurrentHashMap<String, ExchangeMarket>()//Kraken表格数据
    /**
     * Midnight of the day of the first Huobi tick that updates an existing row. It is set once and
     * then reused by every later updateHuobiMarket call.
     */
    private var tomorrow_zero_clock: Long? = null //0点时间戳
    /**
     * A refresh fires only when strictly more than this many milliseconds have passed since the
     * previous one for that exchange.
     */
    private var updateLevel = 300 //ui界面刷新间隔毫秒

    companion object {
        /**
         * Exchange identifiers. Each when block in this class switches on these values and treats
         * any other string as unknown, returning null or doing nothing.
         */
        const val BINANCE = "binance"
        const val HUOBI = "huobi"
        const val COINBASE = "coinbasepro"
        const val INDODAX = "indodax"
        const val KRAKEN = "kraken"

        private var mInstance: ExchangeInfo? = null

        /**
         * Java callers see this getter as instance(). It only delegates to getInstance.
         */
        val instance @JvmName("instance") get() = getInstance()

        /**
         * Builds the single instance lazily on the first call. The lock stops two concurrent first
         * calls from building two instances, each of which would reload every cached list in init.
         */
        @Synchronized
        fun getInstance(): ExchangeInfo {
            if (mInstance == null) {
                mInstance = ExchangeInfo()
            }
            return mInstance!!
        }
    }

    /**
     * Fills all five symbol lists from the saved cache so that lookups work before any network
     * refresh.
     */
    init {
        initExchangeSymbols(BINANCE)
        initExchangeSymbols(HUOBI)
        initExchangeSymbols(COINBASE)
        initExchangeSymbols(INDODAX)
        initExchangeSymbols(KRAKEN)
    }

    /**
     * Reads the JSON that setExchangeInfo saved under this exchange's key and parses it into a
     * list. A missing or empty string sets the field to null, replacing any list already in
     * memory. An unknown exchange leaves everything unchanged.
     */
    fun initExchangeSymbols(exchange: String) {
        val spKey = when (exchange) {
            BINANCE -> "sp_exchange_bian"
            HUOBI -> "sp_exchange_huobi"
            COINBASE -> "sp_exchange_coinbase"
            INDODAX -> "sp_exchange_indodax"
            KRAKEN -> "sp_exchange_kraken"
            else -> null
        }
        spKey?.let {
            val json = SPUtils.getInstance().getString(it)
            var symbols: List<ExchangeSymbol>? = null
            // Only a non-empty string is parsed. An empty saved list "[]" therefore becomes an
            // empty list, not null.
            if (!json.isNullOrEmpty()) {
                symbols = Gson().fromJson(json, ExchangeSymbolListToken().type)
            }
            when (exchange) {
                BINANCE -> bianSymbols = symbols
                HUOBI -> huobiSymbols = symbols
                COINBASE -> coinbaseSymbols = symbols
                INDODAX -> indodaxSymbols = symbols
                KRAKEN -> krakenSymbols = symbols
            }
        }
    }

    /**
     * Returns the API credentials held on UserInfo for the exchange, or null for a null or unknown
     * name.
     */
    fun getExchangeApi(exchange: String?): APIBean? {
        exchange ?: return null
        return when (exchange) {
            BINANCE -> UserInfo.getInstance().bianApi
            HUOBI -> UserInfo.getInstance().huobiApi
            COINBASE -> UserInfo.getInstance().coinbaseApi
            INDODAX -> UserInfo.getInstance().indodaxApi
            KRAKEN -> UserInfo.getInstance().krakenApi
            else -> null
        }
    }

    /**
     * Replaces the in-memory list, saves it, records the save time and then posts the exchange's
     * bus code. The list is assigned before the post, so listeners read the new list. Null or
     * empty input is saved as "[]". An unknown exchange saves nothing and posts nothing.
     */
    fun setExchangeInfo(exchange: String, symbolList: List<ExchangeSymbol>?) {
        //保存内存信息
        when (exchange) {
            BINANCE -> bianSymbols = symbolList
            HUOBI -> huobiSymbols = symbolList
            COINBASE -> coinbaseSymbols = symbolList
            INDODAX -> indodaxSymbols = symbolList
            KRAKEN -> krakenSymbols = symbolList
        }
        //保存SP缓存
        val spValue = if (symbolList.isNullOrEmpty()) "[]" else Gson().toJson(symbolList)
        val spKey = when (exchange) {
            BINANCE -> "sp_exchange_bian"
            HUOBI -> "sp_exchange_huobi"
            COINBASE -> "sp_exchange_coinbase"
            INDODAX -> "sp_exchange_indodax"
            KRAKEN -> "sp_exchange_kraken"
            else -> null
        }
        spKey?.let {
            SPUtils.getInstance().put(it, spValue)
        }
        //保存时间
        val spKeyTime = when (exchange) {
            BINANCE -> "sp_exchange_bian_time"
            HUOBI -> "sp_exchange_huobi_time"
            COINBASE -> "sp_exchange_coinbase_time"
            INDODAX -> "sp_exchange_indodax_time"
            KRAKEN -> "sp_exchange_kraken_time"
            else -> null
        }
        spKeyTime?.let {
            // Saved under a separate time key beside the list, so other code can tell how old the
            // cached list is.
            SPUtils.getInstance().put(it, System.currentTimeMillis())
        }
        //获取到币种列表之后，发送通知更新相应列表
        val rxBusCode = when (exchange) {
            BINANCE -> 126
            HUOBI -> 127
            COINBASE -> 128
            INDODAX -> 129
            KRAKEN -> 130
            else -> null
        }
        rxBusCode?.let {
            RxBus.getInstance().post(RxBusBean(it))
        }
    }

    /**
     * Finds metadata by symbol, ignoring case, so "BTCUSDT" matches a stored "btcusdt". Returns
     * null for empty arguments, an unknown exchange or a list that is not loaded.
     */
    fun getExchangeSymbol(exchange: String?, symbol: String?): ExchangeSymbol? {
        if (exchange.isNullOrEmpty() || symbol.isNullOrEmpty()) {
            return null
        }
        val symbols = when (exchange) {
            BINANCE -> bianSymbols
            HUOBI -> huobiSymbols
            COINBASE -> coinbaseSymbols
            INDODAX -> indodaxSymbols
            KRAKEN -> krakenSymbols
            else -> null
        }
        symbols?.forEach {
            if (it.symbol.equals(symbol, true)) {
                return it
            }
        }
        return null
    }

    /**
     * Same scan as getExchangeSymbol, but it matches the symbolKey field instead of symbol.
     */
    fun getExchangeSymbolForKey(exchange: String?, symbolKey: String?): ExchangeSymbol? {
        if (exchange.isNullOrEmpty() || symbolKey.isNullOrEmpty()) {
            return null
        }
        val symbols = when (exchange) {
            BINANCE -> bianSymbols
            HUOBI -> huobiSymbols
            COINBASE -> coinbaseSymbols
            INDODAX -> indodaxSymbols
            KRAKEN -> krakenSymbols
            else -> null
        }
        symbols?.forEach {
            if (symbolKey.equals(it.symbolKey, true)) {
                return it
            }
        }
        return null
    }

    //获取symbol对应的交易币
    fun getSymbolBaseAsset(symbolBean: ExchangeSymbol?, symbol: String?): String {
        // Returns the metadata's base asset upper-cased. Without it, only a symbol ending in
        // "usdt" (any case) has a fallback: the last four characters are cut, so "btcusdt" gives
        // "btc", keeping the input's case. Any other symbol gives "".
        val baseAsset = symbolBean?.baseAsset
        return if (baseAsset.isNullOrEmpty()) {
            if (symbol != null && symbol.toLowerCase().endsWith("usdt")) {
                symbol.substring(0, symbol.length - 4)
            } else
                ""
        } else
            baseAsset.toUpperCase()

    }

    //获取symbol对应的计价币(USDT,BTC,ETH)
    fun getSymbolQuoteAsset(symbolBean: ExchangeSymbol?, symbol: String?): String {
        // Returns the quote asset from the metadata, upper-cased. Without it, only a symbol ending
        // in "usdt" (any case) yields "USDT"; anything else yields "".
        val quoteAsset = symbolBean?.quoteAsset
        return if (quoteAsset.isNullOrEmpty()) {
            if (symbol != null && symbol.toLowerCase().endsWith("usdt")) {
                "USDT"
            } else
                ""
        } else
            quoteAsset.toUpperCase()
    }

    //获取Symbol接口数据赋值
    fun setSymbolCacheBean(t: List<SupportSymbolBean>?) {
        // Groups the server's pairs by exchange, keeps only those with status "open", and
        // lower-cases each symbol before passing each group to setSupportSymbols. Pairs for an
        // unknown exchange are dropped. A null list gives five empty groups, and those change
        // nothing.
        val bianSymbols = ArrayList<String>()
        val huobiSymbols = ArrayList<String>()
        val coinbaseSymbols = ArrayList<String>()
        val indodaxSymbols = ArrayList<String>()
        val krakenSymbols = ArrayList<String>()

        t?.forEach {
            if (it.status == "open") {
                when (it.exchange) {
                    BINANCE -> bianSymbols.add(it.symbol.toLowerCase())
                    HUOBI -> huobiSymbols.add(it.symbol.toLowerCase())
                    COINBASE -> coinbaseSymbols.add(it.symbol.toLowerCase())
                    INDODAX -> indodaxSymbols.add(it.symbol.toLowerCase())
                    KRAKEN -> krakenSymbols.add(it.symbol.toLowerCase())
                }
            }
        }
        setSupportSymbols(BINANCE, bianSymbols)
        setSupportSymbols(HUOBI, huobiSymbols)
        setSupportSymbols(COINBASE, coinbaseSymbols)
        setSupportSymbols(INDODAX, indodaxSymbols)
        setSupportSymbols(KRAKEN, krakenSymbols)
    }

    //填充支持的交易对列表
    private fun setSupportSymbols(exchange: String?, symbols: ArrayList<String>?) {
        // An empty group returns early, so the previous support list and market rows stay when the
        // server reports nothing open for that exchange. Otherwise the list is replaced and each
        // new symbol gets a placeholder row with price "0".
        if (exchange.isNullOrEmpty() || symbols.isNullOrEmpty()) {
            return
        }
        when (exchange) {
            BINANCE -> bianSupportSymbols = symbols
            HUOBI -> huobiSupportSymbols = symbols
            COINBASE -> coinbaseSupportSymbols = symbols
            INDODAX -> indodaxSupportSymbols = symbols
            KRAKEN -> krakenSupportSymbols = symbols
        }

        val marketMap = when (exchange) {
            BINANCE -> bianMarketMap
            HUOBI -> huobiMarketMap
            COINBASE -> coinbaseMarketMap
            INDODAX -> indodaxMarketMap
            KRAKEN -> krakenMarketMap
            else -> null
        }

        marketMap?.let {
            for (symbol in symbols) {
                val key = symbol.toLowerCase()
                // Checking containsKey before the put keeps live prices on a repeated refresh. For
                // example, an already priced "btcusdt" is not reset to "0".
                if (!marketMap.containsKey(key)) {
                    marketMap[key] = ExchangeMarket(key, "0")
                }
            }
        }
    }

    //填充币安表格数据
    fun setBianMarket(marketList: List<BianMarket>?) {
        // Applies a REST snapshot for supported symbols only, creating or updating rows with the
        // exchange's own change percent. Nothing happens until the support list is set. One
        // BUS_UPDATE_MARKET is posted after the whole batch, even when no row matched.
        if (marketList.isNullOrEmpty() || bianSupportSymbols.isNullOrEmpty()) {
            return
        }
        for (data in marketList) {
            // contains on the ArrayList is a linear scan, once per incoming row.
            if (!bianSupportSymbols!!.contains(data.symbol.toLowerCase())) continue
            val key = data.symbol.toLowerCase()
            val bean = bianMarketMap[key]
            if (bean == null) {
                bianMarketMap[key] = ExchangeMarket(key, data.lastPrice, data.priceChangePercent)
            } else {
                bean.lastPrice = data.lastPrice
                bean.dayZdf = data.priceChangePercent
            }
        }
        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_MARKET))
    }

    //填充币安最新价格
    fun setBianLastPrice(priceList: List<BianLastPrice>?) {
        // Works like setBianMarket but sets only the price. An existing row keeps its stored
        // change percent.
        if (priceList.isNullOrEmpty() || bianSupportSymbols.isNullOrEmpty()) {
            return
        }
        for (data in priceList) {
            if (!bianSupportSymbols!!.contains(data.symbol.toLowerCase())) continue
            val key = data.symbol.toLowerCase()
            val bean = bianMarketMap[key]
            if (bean == null) {
                bianMarketMap[key] = ExchangeMarket(key, data.price)
            } else {
                bean.lastPrice = data.price
            }
        }
        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_MARKET))
    }

    //填充火币表格数据
    fun setHuobiMarket(marketList: List<HuobiTicker>?) {
        // For each supported symbol, a blank close or open becomes "0" and the change percent is
        // derived from them. For example, close "105" and open "100" give 5/100 = 0.0500 at scale
        // 4, then "5.0000" after multiplying by 100. An open of zero gives "0" instead of dividing
        // by zero.
        if (marketList.isNullOrEmpty() || huobiSupportSymbols.isNullOrEmpty()) {
            return
        }
        for (data in marketList) {
            if (!huobiSupportSymbols!!.contains(data.symbol.toLowerCase())) continue
            val key = data.symbol.toLowerCase()
            val bean = huobiMarketMap[key]
            val lastPrice = if (data.close.isNullOrEmpty()) "0" else data.close
            val open24 = if (data.open.isNullOrEmpty()) "0" else data.open
            val zdf = if (open24.toDouble() == 0.0) {
                "0"
            } else {
                BigDecimal(lastPrice).subtract(BigDecimal(open24))
                    .divide(BigDecimal(open24), 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal("100"))
                    .toPlainString()
            }

            if (bean == null) {
                huobiMarketMap[key] = ExchangeMarket(key, lastPrice, zdf, open24)
            } else {
                bean.lastPrice = lastPrice
                // The open is stored on the row because updateHuobiMarket computes later streamed
                // percents against this stored value.
                bean.open = open24
                bean.dayZdf = zdf
            }
        }
        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_MARKET))
    }

    //填充Coinbase表格数据
    fun setCoinbaseMarket(marketList: List<CoinbaseTicker>?) {
        // Same derivation as setHuobiMarket, using the last and open fields. For example, last
        // "99.5" and open "100" give -0.5/100 = -0.0050, which becomes "-0.5000".
        if (marketList.isNullOrEmpty() || coinbaseSupportSymbols.isNullOrEmpty()) {
            return
        }
        for (data in marketList) {
            if (!coinbaseSupportSymbols!!.contains(data.symbol.toLowerCase())) continue
            val key = data.symbol.toLowerCase()
            val bean = coinbaseMarketMap[key]
            val lastPrice = if (data.last.isNullOrEmpty()) "0" else data.last
            val open24 = if (data.open.isNullOrEmpty()) "0" else data.open
            val zdf = if (open24.toDouble() == 0.0) {
                "0"
            } else {
                BigDecimal(lastPrice).subtract(BigDecimal(open24))
                    .divide(BigDecimal(open24), 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal("100"))
                    .toPlainString()
            }

            if (bean == null) {
                coinbaseMarketMap[key] = ExchangeMarket(key, lastPrice, zdf, open24)
            } else {
                bean.lastPrice = lastPrice
                bean.open = open24
                bean.dayZdf = zdf
            }
        }
        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_MARKET))
    }

    //填充Indodax表格数据
    fun setIndodaxMarket(marketList: List<IndodaxTicker>?) {
        // Same derivation as setHuobiMarket from last and open. The open stored here is the one
        // updateIndodaxMarket later computes against.
        if (marketList.isNullOrEmpty() || indodaxSupportSymbols.isNullOrEmpty()) {
            return
        }
        for (data in marketList) {
            if (!indodaxSupportSymbols!!.contains(data.symbol.toLowerCase())) continue
            val key = data.symbol.toLowerCase()
            val bean = indodaxMarketMap[key]
            val lastPrice = if (data.last.isNullOrEmpty()) "0" else data.last
            val open24 = if (data.open.isNullOrEmpty()) "0" else data.open!!
            val zdf = if (open24.toDouble() == 0.0) {
                "0"
            } else {
                BigDecimal(lastPrice).subtract(BigDecimal(open24))
                    .divide(BigDecimal(open24), 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal("100"))
                    .toPlainString()
            }

            if (bean == null) {
                indodaxMarketMap[key] = ExchangeMarket(key, lastPrice, zdf, open24)
            } else {
                bean.lastPrice = lastPrice
                bean.open = open24
                bean.dayZdf = zdf
            }
        }
        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_MARKET))
    }

    //填充 kraken 表格数据
    fun setKrakenMarket(marketList: List<KrakenTicker>?) {
        // Same derivation, taking the first element of c as the price and o as the open.
        if (marketList.isNullOrEmpty() || krakenSupportSymbols.isNullOrEmpty()) {
            return
        }
        for (data in marketList) {
            if (!krakenSupportSymbols!!.contains(data.symbol.toLowerCase())) continue
            val key = data.symbol.toLowerCase()
            val bean = krakenMarketMap[key]
            val lastPrice = if (data.c[0].isNullOrEmpty()) "0" else data.c[0]
            val open24 = if (data.o.isNullOrEmpty()) "0" else data.o
            val zdf = if (open24.toDouble() == 0.0) {
                "0"
            } else {
                BigDecimal(lastPrice).subtract(BigDecimal(open24))
                    .divide(BigDecimal(open24), 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal("100"))
                    .toPlainString()
            }

            if (bean == null) {
                krakenMarketMap[key] = ExchangeMarket(key, lastPrice, zdf, open24)
            } else {
                bean.lastPrice = lastPrice
                bean.open = open24
                bean.dayZdf = zdf
            }
        }
        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_MARKET))
    }

    //获取交易对价格精度
    fun getPriceDigits(exchange: String?, symbol: String?): Int {
        // A pair that is not found falls back to 8 decimals.
        val symbolBean = getExchangeSymbol(exchange, symbol)
        return symbolBean?.priceDigits ?: 8
    }

    //获取交易对数量精度
    fun getQuantityDigits(exchange: String, symbol: String?): Int {
        // Same lookup and 8-digit fallback as getPriceDigits, but for quantities.
        val symbolBean = getExchangeSymbol(exchange, symbol)
        return symbolBean?.quantityDigits ?: 8
    }

    //获取交易对金额精度
    fun getAmountDigits(exchange: String, symbol: String?): Int {
        // Uses the amount precision, then the price precision, then 8 if the pair or both values
        // are missing.
        val symbolBean = getExchangeSymbol(exchange, symbol)
        return symbolBean?.amountDigits ?: symbolBean?.priceDigits ?: 8
    }

    //获取交易对最小交易额度
    fun getMinNotional(exchange: String, symbol: String?): String? {
        // Null when the pair or its minimum is not known.
        return getExchangeSymbol(exchange, symbol)?.minNotional
    }

    //获取交易对列表数据
    fun getMarketBean(exchange: String?, symbol: String?): ExchangeMarket? {
        // Every write lower-cases its key, so lower-casing the query here makes lookups
        // case-insensitive.
        if (exchange.isNullOrEmpty() || symbol.isNullOrEmpty()) return null
        val marketMap = when (exchange) {
            BINANCE -> bianMarketMap
            HUOBI -> huobiMarketMap
            COINBASE -> coinbaseMarketMap
            INDODAX -> indodaxMarketMap
            KRAKEN -> krakenMarketMap
            else -> null
        }
        return marketMap?.get(symbol.toLowerCase())
    }

    /**根据计价币获取支持的交易对**/
    fun getQuoteSymbol(exchange: String, quote: String): ExchangeSymbol? {
        // Returns the first pair whose quote asset matches, ignoring case, so the result depends
        // on list order. The two methods below use this one pair to stand for every pair with that
        // quote.
        val symbols = when (exchange) {
            BINANCE -> bianSymbols
            HUOBI -> huobiSymbols
            COINBASE -> coinbaseSymbols
            INDODAX -> indodaxSymbols
            KRAKEN -> krakenSymbols
            else -> null
        }
        symbols?.forEach {
            if (it.quoteAsset.equals(quote, true)) {
                return it
            }
        }
        return null
    }

    /**根据计价币获取最小交易额度精度**/
    fun getMinNotionalDigits(exchange: String, quote: String): Int {
        // Same fallback chain as getAmountDigits, applied to that one pair.
        val symbolBean = getQuoteSymbol(exchange, quote)
        return symbolBean?.amountDigits ?: symbolBean?.priceDigits ?: 8
    }

    /**根据计价币获取最小交易额度**/
    fun getQuoteMinNotional(exchange: String, quote: String): String? {
        // Null if no pair uses this quote.
        return getQuoteSymbol(exchange, quote)?.minNotional
    }

    //更新币安交易对价格数据
    fun updateBianMarket(ticker: BianTicker?) {
        // The work runs on an IO thread and this call returns at once. Unlike the REST path, the
        // support list is not checked, so every streamed symbol gets a row. The percent comes from
        // the ticker's own open on each tick.
        ticker ?: return
        RxScheduler.doOnIOThread(object : RxScheduler.IOTask {
            override fun doOnIOThread() {
                val key = ticker.s.toLowerCase()
                val bean = bianMarketMap[key]
                val lastPrice = if (ticker.c.isNullOrEmpty()) "0" else ticker.c
                val open24 = if (ticker.o.isNullOrEmpty()) "0" else ticker.o
                if (bean == null) {
                    val zdf = if (open24.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open24))
                            .divide(BigDecimal(open24), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal("100"))
                            .toPlainString()
                    }
                    bianMarketMap[key] =
                        ExchangeMarket(key, ticker.c, zdf)
                } else {
                    val zdf = if (open24.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open24))
                            .divide(BigDecimal(open24), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal("100"))
                            .toPlainString()
                    }

                    // uOrd holds the direction against the previous price, as BigDecimal compareTo
                    // gives it. Old "100" and new "101" give 1, equal prices give 0, and a lower
                    // price gives -1. It is set only when both prices are present.
                    val oldPrice = bean.lastPrice
                    if (!oldPrice.isNullOrEmpty() && !ticker.c.isNullOrEmpty()) {
                        bean.uOrd = BigDecimal(ticker.c).compareTo(BigDecimal(oldPrice))
                    }
                    bean.lastPrice = ticker.c
                    bean.dayZdf = zdf
                }
                // The row changes on every tick, but the UI task is posted only after more than
                // updateLevel ms. After a post at time 0, a tick at 100 ms posts nothing and one
                // at 350 ms posts, and that refresh also shows the 100 ms change.
                if (System.currentTimeMillis() - bianUpdateTime > updateLevel) {
                    bianUpdateTime = System.currentTimeMillis()
                    //更新交易信息到页面上
                    RxScheduler.doOnUIThread(bianMarketUiTask())
                }
            }
        })
    }

    private fun bianMarketUiTask(): RxScheduler.UITask {
        return BianMarketUpdateTask()
    }

    //更新火币交易对价格数据
    fun updateHuobiMarket(ticker: HuobiTicker?) {
        // A new row takes the ticker's open. An existing row keeps its stored open and computes
        // the change against it, so the percent stays relative to one reference price until that
        // open is replaced.
        ticker ?: return
        RxScheduler.doOnIOThread(object : RxScheduler.IOTask {
            override fun doOnIOThread() {
                val key = ticker.symbol.toLowerCase()
                val bean = huobiMarketMap[key]
                val lastPrice = if (ticker.close.isNullOrEmpty()) "0" else ticker.close
                if (bean == null) {
                    val open24 = if (ticker.open.isNullOrEmpty()) "0" else ticker.open
                    val zdf = if (open24.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open24))
                            .divide(BigDecimal(open24), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal("100"))
                            .toPlainString()
                    }
                    huobiMarketMap[key] =
                        ExchangeMarket(key, lastPrice, zdf, open24)
                } else {
                    val open24 = if (bean.open.isNullOrEmpty()) "0" else bean.open!!
                    val zdf = if (open24.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open24))
                            .divide(BigDecimal(open24), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal("100"))
                            .toPlainString()
                    }
                    // Hour, minute and second are set to zero but the milliseconds are kept, and
                    // the division by 1000 below ignores them. For example, a tick at 14:05:07.250
                    // gives 00:00:00.250 of the same day in the default time zone.
                    if (tomorrow_zero_clock == null) {
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = ticker.ts
                        calendar.set(Calendar.HOUR_OF_DAY, 0)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        tomorrow_zero_clock = calendar.timeInMillis
                    }
                    // The stored open is replaced only by a tick that falls in the same second as
                    // that midnight. This tick's percent was already computed with the previous
                    // open, so the new open applies from the next tick.
                    if (ticker.ts / 1000 == tomorrow_zero_clock!! / 1000) {
                        bean.open = ticker.open //到达0点时更新开盘价
                    }

                    val oldPrice = bean.lastPrice
                    if (!oldPrice.isNullOrEmpty() && !ticker.close.isNullOrEmpty()) {
                        // Direction flag, compared as on the Binance stream.
                        bean.uOrd = BigDecimal(lastPrice).compareTo(BigDecimal(oldPrice))
                    }
                    bean.lastPrice = lastPrice
                    bean.dayZdf = zdf
                }
                // Same throttle as the Binance stream, but with Huobi's own timestamp.
                if (System.currentTimeMillis() - huobiUpdateTime > updateLevel) {
                    huobiUpdateTime = System.currentTimeMillis()
                    //更新交易信息到页面上
                    RxScheduler.doOnUIThread(huobiMarketUiTask())
                }
            }
        })
    }

    private fun huobiMarketUiTask(): RxScheduler.UITask {
        return HuobiMarketUpdateTask()
    }

    //Coinbase Symbol类型转换
    /**
     * BTCUSDT => BTC-USDT
     */
    fun getCoinbaseProductId(symbol: String?): String? {
        // Inserts a dash before a USDT, BTC or ETH quote, checked in that order, so "ETHBTC"
        // becomes "ETH-BTC". Other endings give null. replace acts on every occurrence in the
        // string, not only on the suffix.
        val upperSymbol = symbol?.toUpperCase()
        return if (upperSymbol?.endsWith("USDT") == true) {
            if ("https://api.app.example" == "http://203.0.113.23:9801")
                upperSymbol.replace("USDT", "-USD")
            else
                upperSymbol.replace("USDT", "-USDT")
        } else if (upperSymbol?.endsWith("BTC") == true) {
            upperSymbol.replace("BTC", "-BTC")
        } else if (upperSymbol?.endsWith("ETH") == true) {
            upperSymbol.replace("ETH", "-ETH")
        } else {
            null
        }
    }
    /**
     * BTC-USDT => BTCUSDT
     */
    fun getCoinbaseSymbol(productId:String): String {
        // Removes every dash, which undoes the dashed ids that getCoinbaseProductId builds.
        return if ("https://api.app.example" == "http://203.0.113.23:9801")
                productId.replace("-USD", "USDT")
            else
                productId.replace("-", "")
    }

    //更新Coinbase交易对价格数据
    fun updateCoinbaseMarket(ticker: CoinbaseTicker?) {
        // The price and percent come from the ticker alone, with blanks as "0". An existing row's
        // stored open is not changed here, and refreshes use the same throttle as the other
        // streams.
        ticker ?: return
        RxScheduler.doOnIOThread(object : RxScheduler.IOTask {
            override fun doOnIOThread() {
                val key = ticker.symbol.toLowerCase()
                val bean = coinbaseMarketMap[key]
                val lastPrice = if (ticker.last.isNullOrEmpty()) "0" else ticker.last
                val open = if (ticker.open.isNullOrEmpty()) "0" else ticker.open
                val zdf = if (open.toDouble() == 0.0) {
                    "0"
                } else {
                    BigDecimal(lastPrice).subtract(BigDecimal(open))
                        .divide(BigDecimal(open), 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal("100"))
                        .toPlainString()
                }
                if (bean == null) {
                    coinbaseMarketMap[key] =
                        ExchangeMarket(key, lastPrice, zdf, open)
                } else {
                    val oldPrice = bean.lastPrice
                    if (!oldPrice.isNullOrEmpty() && !ticker.last.isNullOrEmpty()) {
                        bean.uOrd = BigDecimal(lastPrice).compareTo(BigDecimal(oldPrice))
                    }
                    bean.lastPrice = lastPrice
                    bean.dayZdf = zdf
                }
                if (System.currentTimeMillis() - coinbaseUpdateTime > updateLevel) {
                    coinbaseUpdateTime = System.currentTimeMillis()
                    //更新交易信息到页面上
                    RxScheduler.doOnUIThread(coinbaseMarketUiTask())
                }
            }
        })
    }

    private fun coinbaseMarketUiTask(): RxScheduler.UITask {
        return CoinbaseMarketUpdateTask()
    }

    //更新indodax 24H涨跌价格数据
    fun updateIndodaxPrice24h(ticker: IndodaxWsTicker?) {
        // Changes only rows that already exist. It stores the ticker's open and recomputes the
        // change against the row's current price. Ticks for unknown symbols are dropped, and no UI
        // refresh is triggered.
        ticker ?: return
        RxScheduler.doOnIOThread(object : RxScheduler.IOTask {
            override fun doOnIOThread() {
                val key = ticker.symbol.toLowerCase()
                val bean = indodaxMarketMap[key]
                bean?.let {
                    val open = if (ticker.open.isNullOrEmpty()) "0" else ticker.open!!
                    val lastPrice = bean.lastPrice
                    val zdf = if (open.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open))
                            .divide(BigDecimal(open), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal("100"))
                            .toPlainString()
                    }
                    bean.dayZdf = zdf
                    bean.open = open
                }
            }
        })
    }

    //更新Indodax交易对价格数据
    fun updateIndodaxMarket(ticker: IndodaxWsTicker?) {
        // A new row starts with open and change "0" until updateIndodaxPrice24h or
        // setIndodaxMarket supplies an open. An existing row computes its change against that
        // stored open.
        ticker ?: return
        RxScheduler.doOnIOThread(object : RxScheduler.IOTask {
            override fun doOnIOThread() {
                val key = ticker.symbol.toLowerCase()
                val bean = indodaxMarketMap[key]
                val lastPrice = if (ticker.last.isNullOrEmpty()) "0" else ticker.last
                if (bean == null) {
                    indodaxMarketMap[key] =
                        ExchangeMarket(key, lastPrice, "0", "0")
                } else {
                    val open = if (bean.open.isNullOrEmpty()) "0" else bean.open!!
                    val zdf = if (open.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open))
                            .divide(BigDecimal(open), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal("100"))
                            .toPlainString()
                    }

                    val oldPrice = bean.lastPrice
                    if (!oldPrice.isNullOrEmpty() && !ticker.last.isNullOrEmpty()) {
                        bean.uOrd = BigDecimal(lastPrice).compareTo(BigDecimal(oldPrice))
                    }
                    bean.lastPrice = lastPrice
                    bean.dayZdf = zdf
                    // The throttled refresh runs only on the existing-row path. It goes through a
                    // one-second RxTimer rather than straight to the UI thread.
                    if (System.currentTimeMillis() - indodaxUpdateTime > updateLevel) {
                        indodaxUpdateTime = System.currentTimeMillis()
                        //1S后更新交易信息到页面上
                        RxTimer().timer(1000, indodaxMarketRxAction())
                    }
                }
            }
        })
    }

    //更新kraken交易对价格数据
    fun updateKrakenMarket(ticker: KrakenWsTicker?) {
        // Price and open are the first elements of c and o, with empty strings as "0". The percent
        // uses the ticker's open on each tick, and an existing row's stored open is not changed.
        ticker ?: return
        RxScheduler.doOnIOThread(object : RxScheduler.IOTask {
            override fun doOnIOThread() {
                val key = ticker.symbol.toLowerCase()
                val bean = krakenMarketMap[key]
                val lastPrice = if (ticker.c[0].isEmpty()) "0" else ticker.c[0]
                val open = if (ticker.o[0].isEmpty()) "0" else ticker.o[0]
                val zdf = if (open.toDouble() == 0.0) {
                    "0"
                } else {
                    BigDecimal(lastPrice).subtract(BigDecimal(open))
                        .divide(BigDecimal(open), 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal("100"))
                        .toPlainString()
                }
                if (bean == null) {
                    krakenMarketMap[key] =
                        ExchangeMarket(key, lastPrice, zdf, open)
                } else {
                    val oldPrice = bean.lastPrice
                    if (!oldPrice.isNullOrEmpty() && ticker.c[0].isNotEmpty()) {
                        bean.uOrd = BigDecimal(lastPrice).compareTo(BigDecimal(oldPrice))
                    }
                    bean.lastPrice = lastPrice
                    bean.dayZdf = zdf
                }
                if (System.currentTimeMillis() - krakenUpdateTime > updateLevel) {
                    krakenUpdateTime = System.currentTimeMillis()
                    //更新交易信息到页面上
                    RxScheduler.doOnUIThread(krakenMarketUiTask())
                }
            }
        })
    }

    private fun krakenMarketUiTask(): RxScheduler.UITask {
        return KrakenMarketUpdateTask()
    }

    private fun indodaxMarketRxAction(): RxTimer.RxAction {
        return IndodaxMarketUpdateTimer()
    }

    //获取行情列表中价格为空的交易对列表
    fun getMarketPriceEmptyList(exchange:String):ArrayList<String>? {
        // Returns null for an unknown exchange or an empty map; otherwise it returns the symbols
        // that have no usable price. If parsing a price throws, the exception is printed and the
        // list gathered so far is returned, which may be empty.
        var emptyList:ArrayList<String>? = null
        try {

            val marketMap = when (exchange) {
                BINANCE -> bianMarketMap
                HUOBI -> huobiMarketMap
                COINBASE -> coinbaseMarketMap
                INDODAX -> indodaxMarketMap
                KRAKEN -> krakenMarketMap
                else -> null
            }
            if (marketMap != null && marketMap.size > 0) {
                emptyList = ArrayList()
                for (entry in marketMap.entries) {
                    val value = entry.value

                    val lastPrice = value.lastPrice
                    // A missing, empty or zero price counts as empty. Map order is arbitrary,
                    // so for the other exchanges the single entry returned is whichever comes
                    // first.
                    if (lastPrice.isNullOrEmpty() || lastPrice.toDouble() == 0.0) {
                        emptyList.add(value.symbol)
                        if (exchange != KRAKEN) break//除kraken外只取一条
                    }
                }
                return emptyList
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptyList
    }
}

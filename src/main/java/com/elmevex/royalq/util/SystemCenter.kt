/*
 * Holds app-wide settings and market data in one lazily created object: fiat currency and rates,
 * region and phone-area lists, trade settings, per-exchange quote lists, per-exchange supported
 * trading pairs, and two blacklists. The first getInstance call runs the init block, which
 * restores most of these from SPUtils caches keyed by fixed strings. After that, callers replace
 * values through the setters. Quote lists, the trade set list and both blacklists are written back
 * to the cache; most other setters change only memory. The price helpers combine the rates, the
 * currency's digit count and the cached quotes to build formatted converted prices and suggested
 * order amounts.
 */
package com.elmevex.royalq.util

import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.coin.module.AssetBean
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeMarket
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.login.api.module.VersionBean
import com.elmevex.royalq.module.AreaBean
import com.elmevex.royalq.module.CurrencyBean
import com.elmevex.royalq.module.ExchangeBean
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.module.TradeSetBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.utils.UserInfo
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * The constructor is private, so the only way to get an object is companion getInstance. The init
 * block therefore runs once, on first access, and reads the user's settings as they stand at that
 * moment.
 */
class SystemCenter private constructor() {
    /**
     * Each property renames its JVM getter and setter to the bare property name. Without this, the
     * generated getX/setX accessors would clash with the explicit getX/setX functions declared
     * further down, which do the same thing.
     */
    @get:JvmName("versionBean") @set:JvmName("versionBean") var versionBean: VersionBean? = null// 版本信息
    @get:JvmName("cnyRate") @set:JvmName("cnyRate") var cnyRate: String? = null// 货币兑换汇率
    @get:JvmName("inviteHost") @set:JvmName("inviteHost") var inviteHost: String? = null// 邀请专属H5页面域名
    @get:JvmName("currencyList") @set:JvmName("currencyList") var currencyList: List<CurrencyBean>? = null// 法币精度列表
    /**
     * Init replaces this default with the user's profile currency, unless that value is empty or
     * equals "CNY".
     */
    @get:JvmName("currency") @set:JvmName("currency") var currency: String = "USD"// 法币
    /**
     * These five lists are created once and are never reassigned; setQuoteList clears and refills
     * them in place. Any reference returned by getQuoteList therefore sees later updates. The
     * binance list also serves every exchange name that getQuoteList does not recognise.
     */
    private val binanceQuoteList = ArrayList<QuoteBean>()// 币安quote数据列表
    private val huobiQuoteList = ArrayList<QuoteBean>()// 火币quote数据列表
    private val coinbaseQuoteList = ArrayList<QuoteBean>()// coinbase quote数据列表
    private val indodaxQuoteList = ArrayList<QuoteBean>()// indodax quote数据列表
    private val krakenQuoteList = ArrayList<QuoteBean>()// kraken quote数据列表

    /**
     * This is filled in init by looking up the current currency in the cached rate map. Changing
     * currency later does not refresh it.
     */
    @get:JvmName("currencyRate") @set:JvmName("currencyRate") var currencyRate: String? = null// 当前法币的汇率
    @get:JvmName("locationList") @set:JvmName("locationList") var locationList: List<LocationBean>? = null// 地区列表
    @get:JvmName("mobileAreaList") @set:JvmName("mobileAreaList") var mobileAreaList: List<AreaBean>? = null//手机区号
    @get:JvmName("activeFee") @set:JvmName("activeFee") var activeFee: String? = null// 激活费
    @get:JvmName("chainList") @set:JvmName("chainList") var chainList: List<AssetBean>? = null// 全网支持的币
    @get:JvmName("tradeSetTempList") @set:JvmName("tradeSetTempList") var tradeSetTempList: List<TradeSetBean>? = null// 交易设置
    /**
     * Unlike the other caches, this one is read from storage partitioned by the logged-in user's
     * id.
     */
    @get:JvmName("floatMarketList") @set:JvmName("floatMarketList") var floatMarketList: ArrayList<ExchangeMarket>? = null// 浮动点设置
    @get:JvmName("binanceSupportSymbolList") @set:JvmName("binanceSupportSymbolList") var binanceSupportSymbolList: ArrayList<SupportSymbolBean>? = null//支持的币安交易对列表
    @get:JvmName("huobiSupportSymbolList") @set:JvmName("huobiSupportSymbolList") var huobiSupportSymbolList: ArrayList<SupportSymbolBean>? = null//支持的火币交易对列表
    @get:JvmName("coinbaseSupportSymbolList") @set:JvmName("coinbaseSupportSymbolList") var coinbaseSupportSymbolList: ArrayList<SupportSymbolBean>? = null//支持的coinbase交易对列表
    @get:JvmName("indodaxSupportSymbolList") @set:JvmName("indodaxSupportSymbolList") var indodaxSupportSymbolList: ArrayList<SupportSymbolBean>? = null//支持的indodax交易对列表
    @get:JvmName("krakenSupportSymbolList") @set:JvmName("krakenSupportSymbolList") var krakenSupportSymbolList: ArrayList<SupportSymbolBean>? = null//支持的kraken交易对列表

    @get:JvmName("exchangeList") @set:JvmName("exchangeList") var exchangeList: List<ExchangeBean>? = null//交易所列表
    /**
     * Both blacklists stay null until a cache is restored or the first add call creates them.
     */
    private var dynamicsBlackList: ArrayList<String>? = null//动态屏蔽列表
    private var instructorCommentBlackList: ArrayList<String>? = null//点评屏蔽列表

    // 读取用户法币设置及本地缓存
    init {
        // The first test also rejects a null chain, so the double-bang reads on the next line only
        // run when the user, props and currency are all present.
        if (!UserInfo.getInstance().userBean?.props?.currency.isNullOrEmpty()
            && UserInfo.getInstance().userBean?.props?.currency != "CNY"
        ) {
            currency = UserInfo.getInstance().userBean!!.props!!.currency!!
        }

        val currencyRateJson = SPUtils.getInstance().getString("sp_currency_rate")
        if (currencyRateJson.isNullOrEmpty().not()) {
            // Parses the JSON into a map keyed by currency code. A Gson TypeToken supplies the
            // target type.
            val map = JSONObject.parseObject<Map<String, Any>>(
                currencyRateJson,
                object : TypeToken<Map<String, Any>>() {}.type
            )
            // The currency is upper-cased with Locale.ROOT so casing does not depend on the device
            // locale; "usd" looks up "USD". A missing key leaves currencyRate null, and
            // getCurrencyPrice then returns "".
            currencyRate = map[currency.uppercase(Locale.ROOT)]?.toString()
        }

        val locations = SPUtils.getInstance().getString("sp_location_list")
        if (locations?.isNotEmpty() == true) {
            locationList = Gson().fromJson<MutableList<LocationBean>>(
                locations,
                object : TypeToken<MutableList<LocationBean?>?>() {}.type
            )
        }
        // Each call both restores the exchange's quotes and writes them back through setQuoteList.
        // With no cache, the list is cleared and an empty JSON array is stored.
        initQuoteList("binance")
        initQuoteList("huobi")
        // The exchange key "coinbasepro" maps to the coinbase lists everywhere in this class.
        initQuoteList("coinbasepro")
        initQuoteList("indodax")
        initQuoteList("kraken")

        var tradeSetCache = SPUtils.getInstance().getString("sp_trade_set_list")
        if (tradeSetCache?.isNotEmpty() == true) {
            tradeSetTempList = Gson().fromJson<MutableList<TradeSetBean>>(
                tradeSetCache,
                object : TypeToken<MutableList<TradeSetBean?>?>() {}.type
            )
        }

        val userID = UserInfo.getInstance().userBean?.id ?: ""
        val floatMarketCache = SPUtils.getInstance(userID).getString("sp_float_market_list")
        if (floatMarketCache?.isNotEmpty() == true) {
            floatMarketList = Gson().fromJson<ArrayList<ExchangeMarket>>(
                floatMarketCache,
                object : TypeToken<MutableList<ExchangeMarket?>?>() {}.type
            )
        }

        // The cached full list is not split here. It is handed to setSupportSymbolBeanList, which
        // sorts it per exchange and also pushes it to ExchangeInfo. The supportSymbolBeanList
        // property itself stays null.
        var supportSymbolBeanCache = SPUtils.getInstance().getString("sp_symbol_support_list")
        if (supportSymbolBeanCache?.isNotEmpty() == true) {
            val cacheList = Gson().fromJson<MutableList<SupportSymbolBean>>(
                supportSymbolBeanCache,
                object : TypeToken<MutableList<SupportSymbolBean?>?>() {}.type
            )
            setSupportSymbolBeanList(cacheList)
        }

        var exchangeCache = SPUtils.getInstance().getString("sp_exchange_list")
        if (exchangeCache?.isNotEmpty() == true) {
            exchangeList = Gson().fromJson<MutableList<ExchangeBean>>(
                exchangeCache,
                object : TypeToken<MutableList<ExchangeBean?>?>() {}.type
            )
        }

        var dynamicsBlack = SPUtils.getInstance().getString("sp_dynamics_blacklist")
        if (dynamicsBlack?.isNotEmpty() == true) {
            dynamicsBlackList = Gson().fromJson<ArrayList<String>>(
                dynamicsBlack,
                object : TypeToken<MutableList<String?>?>() {}.type
            )
        }

        var instructorCommentBlack =
            SPUtils.getInstance().getString("sp_instructor_comment_blacklist")
        if (instructorCommentBlack?.isNotEmpty() == true) {
            instructorCommentBlackList = Gson().fromJson<ArrayList<String>>(
                instructorCommentBlack,
                object : TypeToken<MutableList<String?>?>() {}.type
            )
        }
    }

    fun getVersionBean(): VersionBean? {
        return versionBean
    }

    fun setVersionBean(versionBean: VersionBean?) {
        this.versionBean = versionBean
    }

    fun getCnyRate(): String? {
        return cnyRate
    }

    fun setCnyRate(value: String?) {
        cnyRate = value
    }

    fun getInviteHost(): String? {
        return inviteHost
    }

    fun setInviteHost(inviteHost: String?) {
        this@SystemCenter.inviteHost = inviteHost
    }

    fun getCurrencyList(): List<CurrencyBean>? {
        return currencyList
    }

    fun setCurrencyList(currencyList: List<CurrencyBean>?) {
        this@SystemCenter.currencyList = currencyList
    }

    fun getCurrencyRate(): String? {
        return currencyRate
    }

    /**
     * Memory only; init recomputes the rate from the cached map on the next start.
     */
    fun setCurrencyRate(currencyRate: String?) {
        this@SystemCenter.currencyRate = currencyRate
    }

    fun getLocationList(): List<LocationBean>? {
        return locationList
    }

    fun setLocationList(locationList: List<LocationBean>?) {
        this@SystemCenter.locationList = locationList
    }

    fun getMobileAreaList(): List<AreaBean>? {
        return mobileAreaList
    }

    fun setMobileAreaList(mobileAreaList: List<AreaBean>?) {
        this@SystemCenter.mobileAreaList = mobileAreaList
    }

    fun getActiveFee(): String? {
        return activeFee
    }

    fun setActiveFee(activeFee: String?) {
        this@SystemCenter.activeFee = activeFee
    }

    fun getChainList(): List<AssetBean>? {
        return chainList
    }

    fun setChainList(chainList: List<AssetBean>?) {
        this@SystemCenter.chainList = chainList
    }

    fun getTradeSetTempList(): List<TradeSetBean>? {
        return tradeSetTempList
    }

    /**
     * Unlike setTradeSetList, this does not write to the cache.
     */
    fun setTradeSetTempList(tradeSetTempList: List<TradeSetBean>?) {
        this@SystemCenter.tradeSetTempList = tradeSetTempList
    }

    fun getFloatMarketList(): ArrayList<ExchangeMarket>? {
        return floatMarketList
    }

    /**
     * Memory only; init reads this cache from the user-specific storage.
     */
    fun setFloatMarketList(floatMarketList: ArrayList<ExchangeMarket>?) {
        this@SystemCenter.floatMarketList = floatMarketList
    }

    fun getBinanceSupportSymbolList(): ArrayList<SupportSymbolBean>? {
        return binanceSupportSymbolList
    }

    /**
     * The per-exchange setters store the given list as is, without the "open" status filter
     * applied by setSupportSymbolBeanList.
     */
    fun setBinanceSupportSymbolList(binanceSupportSymbolList: ArrayList<SupportSymbolBean>?) {
        this@SystemCenter.binanceSupportSymbolList = binanceSupportSymbolList
    }

    fun getHuobiSupportSymbolList(): ArrayList<SupportSymbolBean>? {
        return huobiSupportSymbolList
    }

    fun setHuobiSupportSymbolList(huobiSupportSymbolList: ArrayList<SupportSymbolBean>?) {
        this@SystemCenter.huobiSupportSymbolList = huobiSupportSymbolList
    }

    fun getCoinbaseSupportSymbolList(): ArrayList<SupportSymbolBean>? {
        return coinbaseSupportSymbolList
    }

    fun setCoinbaseSupportSymbolList(coinbaseSupportSymbolList: java.util.ArrayList<SupportSymbolBean>?) {
        this.coinbaseSupportSymbolList = coinbaseSupportSymbolList
    }

    fun getIndodaxSupportSymbolList(): ArrayList<SupportSymbolBean>? {
        return indodaxSupportSymbolList
    }

    fun setIndodaxSupportSymbolList(indodaxSupportSymbolList: java.util.ArrayList<SupportSymbolBean>?) {
        this.indodaxSupportSymbolList = indodaxSupportSymbolList
    }

    fun getKrakenSupportSymbolList(): ArrayList<SupportSymbolBean>? {
        return krakenSupportSymbolList
    }

    fun setKrakenSupportSymbolList(krakenSupportSymbolList: java.util.ArrayList<SupportSymbolBean>?) {
        this.krakenSupportSymbolList = krakenSupportSymbolList
    }

    fun getExchangeList(): List<ExchangeBean>? {
        return exchangeList
    }

    fun setExchangeList(exchangeList: List<ExchangeBean>?) {
        this@SystemCenter.exchangeList = exchangeList
    }

    /**
     * Both properties return the live list, so a caller that changes it alters the blacklist
     * without it being saved.
     */
    val dynamicsBlacklist @JvmName("dynamicsBlacklist") get() = getDynamicsBlacklist()
    val instructorCommentBlacklist @JvmName("instructorCommentBlacklist") get() = getInstructorCommentBlacklist()

    fun getDynamicsBlacklist(): ArrayList<String>? {
        return dynamicsBlackList
    }

    fun getInstructorCommentBlacklist(): ArrayList<String>? {
        return instructorCommentBlackList
    }

    /**
     * Null or empty ids are ignored. The list is created on first use, duplicates are appended
     * again, and every call re-serialises the whole list to the cache.
     */
    fun addDynamicsBlack(dynamicsId: String?) {
        if (dynamicsId.isNullOrEmpty()) {
            return
        }
        if (dynamicsBlackList == null) {
            dynamicsBlackList = ArrayList()
        }
        dynamicsBlackList!!.add(dynamicsId)
        SPUtils.getInstance().put("sp_dynamics_blacklist", Gson().toJson(dynamicsBlackList))
    }

    /**
     * Same pattern as addDynamicsBlack, stored under its own cache key.
     */
    fun addInstructorCommentBlack(commentId: String?) {
        if (commentId.isNullOrEmpty()) {
            return
        }
        if (instructorCommentBlackList == null) {
            instructorCommentBlackList = ArrayList()
        }
        instructorCommentBlackList!!.add(commentId)
        SPUtils.getInstance().put(
            "sp_instructor_comment_blacklist",
            Gson().toJson(instructorCommentBlackList)
        )
    }

    /**
     * Memory is always replaced, but the cache is written only for a non-empty list. Passing null
     * or an empty list leaves the old cache, which init restores on the next start.
     */
    fun setTradeSetList(tradeSetList: List<TradeSetBean>?) {
        tradeSetTempList = tradeSetList
        if (tradeSetList.isNullOrEmpty().not())
            SPUtils.getInstance().put("sp_trade_set_list", Gson().toJson(tradeSetList))
    }

    /**
     * Keeps the raw list and also splits it into the per-exchange lists through the function
     * below.
     */
    var supportSymbolBeanList: List<SupportSymbolBean>? = null
        @JvmName("supportSymbolBeanList") set(value) {
            field = value
            setSupportSymbolBeanList(value)
        }

    /**
     * All five lists are rebuilt from scratch, so a null list leaves them all empty. Only entries
     * with status "open" whose exchange is one of the five known names are kept. Example:
     * binance/open, binance/closed and okx/open give a binance list with one entry and four empty
     * lists.
     */
    fun setSupportSymbolBeanList(list: List<SupportSymbolBean>?) {
        binanceSupportSymbolList = ArrayList<SupportSymbolBean>()
        huobiSupportSymbolList = ArrayList<SupportSymbolBean>()
        coinbaseSupportSymbolList = ArrayList<SupportSymbolBean>()
        indodaxSupportSymbolList = ArrayList<SupportSymbolBean>()
        krakenSupportSymbolList = ArrayList<SupportSymbolBean>()
        list?.forEach { bean ->
            if (bean.status == "open") {
                when (bean.exchange) {
                    "binance" -> binanceSupportSymbolList?.add(bean)
                    "huobi" -> huobiSupportSymbolList?.add(bean)
                    "coinbasepro" -> coinbaseSupportSymbolList?.add(bean)
                    "indodax" -> indodaxSupportSymbolList?.add(bean)
                    "kraken" -> krakenSupportSymbolList?.add(bean)
                }
            }
        }
        // ExchangeInfo receives the unfiltered list, closed and unknown-exchange entries included,
        // or null.
        ExchangeInfo.getInstance().setSymbolCacheBean(list)
    }

    /**
     * Replaces just one exchange's list with its open entries. A null or empty list returns early
     * and keeps the previous list. An unknown exchange name changes nothing, and ExchangeInfo is
     * not updated here.
     */
    fun setSupportSymbolBeanList(exchange: String?, list: List<SupportSymbolBean>?) {
        if (list.isNullOrEmpty()) {
            return
        }
        when (exchange) {
            "binance" -> {
                binanceSupportSymbolList = ArrayList()
                list.forEach { bean ->
                    if (bean.status == "open")
                        binanceSupportSymbolList?.add(bean)
                }
            }

            "huobi" -> {
                huobiSupportSymbolList = ArrayList()
                list.forEach { bean ->
                    if (bean.status == "open")
                        huobiSupportSymbolList?.add(bean)
                }
            }

            "coinbasepro" -> {
                coinbaseSupportSymbolList = ArrayList()
                list.forEach { bean ->
                    if (bean.status == "open") {
                        coinbaseSupportSymbolList?.add(bean)
                    }
                }
            }

            "indodax" -> {
                indodaxSupportSymbolList = ArrayList<SupportSymbolBean>()
                list.forEach { bean ->
                    if (bean.status == "open") {
                        indodaxSupportSymbolList?.add(bean)
                    }
                }
            }

            "kraken" -> {
                krakenSupportSymbolList = ArrayList<SupportSymbolBean>()
                list.forEach { bean ->
                    if (bean.status == "open") {
                        krakenSupportSymbolList?.add(bean)
                    }
                }
            }
        }
    }

    private fun initQuoteList(exchange: String) {
        // Quotes are stored under the same key in separate storage named after the exchange.
        var cache = SPUtils.getInstance(exchange).getString("sp_quotes")
        var cacheList: ArrayList<QuoteBean>? = null
        if (cache?.isNotEmpty() == true) {
            cacheList = Gson().fromJson<ArrayList<QuoteBean>>(
                cache, object : TypeToken<ArrayList<QuoteBean?>?>() {}.type
            )
        }
        setQuoteList(exchange, cacheList)
    }

    /**
     * Refills the shared list in place, so null clears it. The result is then saved under the
     * given exchange name. An unknown name fills the binance list but is saved under that unknown
     * name.
     */
    fun setQuoteList(exchange: String, list: List<QuoteBean>?) {
        val quotes = getQuoteList(exchange)
        quotes.clear()
        if (list != null) {
            quotes.addAll(list)
        }
        SPUtils.getInstance(exchange).put("sp_quotes", Gson().toJson(getQuoteList(exchange)))
    }

    /**
     * Matching is exact and case-sensitive. "binance" and every unmatched name fall through to the
     * binance list.
     */
    fun getQuoteList(exchange: String): ArrayList<QuoteBean> {
        when (exchange) {
            "huobi" ->
                return huobiQuoteList

            "coinbasepro" ->
                return coinbaseQuoteList

            "indodax" ->
                return indodaxQuoteList

            "kraken" ->
                return krakenQuoteList

            else ->
                return binanceQuoteList
        }
    }

    fun getCurrency(): String {
        return currency
    }

    /**
     * The currency rate is not reloaded here. Until currencyRate is also set, getCurrencyPrice
     * multiplies by the previous currency's rate.
     */
    fun setCurrency(currency: String) {
        this.currency = currency
    }

    /**
     * Returns "" when either the rate or the price is missing. Otherwise it multiplies the price
     * by the rate, truncates toward zero to the currency's digits, formats the result and adds "≈
     * " and the currency code. Example: "10" × "7.255" at 2 digits gives 72.55. A non-numeric
     * price makes BigDecimal throw.
     */
    fun getCurrencyPrice(price: String): String {
        if (currencyRate.isNullOrEmpty() || price.isEmpty()) {
            return ""
        }
        val digits = getCurrencyDigits()
        return "\u2248 " + OtherUtils.numberFormatLocal(
            BigDecimal(price).multiply(BigDecimal(currencyRate)).setScale(
                digits,
                BigDecimal.ROUND_DOWN
            ).toPlainString()
        ) + " " + currency
    }

    /**
     * Falls back to 2 digits when the list is missing or has no entry for the currency. The first
     * entry whose currency_symbol matches wins.
     */
    fun getCurrencyDigits(): Int {
        var digits = 2
        if (currencyList.isNullOrEmpty() || currency.isEmpty()) {
            return digits
        }
        for (bean in currencyList!!) {
            if (bean.currency_symbol == currency) {
                digits = bean.digits
                break
            }
        }
        return digits
    }

    /**
     * Always converts with cnyRate, whatever currency is selected, keeping 2 digits rounded down.
     * Example: "3" × "7.1" gives 21.3 before formatting. A null result from the formatter becomes
     * "".
     */
    fun getPrice2Cny(price: String): String {
        if (cnyRate.isNullOrEmpty() || price.isEmpty()) {
            return ""
        }
        return OtherUtils.numberFormatLocal(
            BigDecimal(price).multiply(BigDecimal(cnyRate)).toPlainString(),
            2,
            RoundingMode.DOWN,
            false
        )
            ?: return ""
    }

    /**
     * Prefers the cached quote's suggested amount. Failing that, it uses a built-in default for a
     * few quotes, then the exchange minimum. The chosen value is rounded up to the amount digits
     * of the pair, or of the quote when no symbol is given.
     */
    fun getSuggestNotional(exchange: String, quote: String, symbol: String? = null): String {
        var notional = ""
        var amountDigits = 0
        val list = getQuoteList(exchange)
        // The quote is matched case-insensitively here. A null firstAmountSgt leaves notional
        // empty.
        list.find { item -> item.quote.equals(quote, ignoreCase = true) }
            ?.firstAmountSgt?.run {
                notional = this
            }

        if (symbol.isNullOrEmpty()) {
            amountDigits = ExchangeInfo.getInstance().getMinNotionalDigits(exchange, quote)
        } else {
            amountDigits = ExchangeInfo.getInstance().getAmountDigits(exchange, symbol)
        }

        if (notional.isNotEmpty() && notional.toDouble() != 0.0) {
            return BigDecimal(notional).setScale(amountDigits, RoundingMode.UP)
                .stripTrailingZeros().toPlainString()
        }
        // 无推荐值时使用默认最小下单额
        notional = when (quote) {
            "IDR" -> "100000"
            "USDT", "ETH", "BTC" -> {
                // This fallback compares the quote case-sensitively, unlike the lookup above.
                // "usdt" therefore skips these defaults and goes to the ExchangeInfo minimum.
                when (quote) {
                    "USDT" -> "15"
                    "ETH" -> "0.0075"
                    "BTC" -> "0.0002"
                    else -> ""
                }
            }

            else -> {
                // Without a symbol, the quote-level minimum is used; with one, the pair's own
                // minimum. A null result becomes "".
                if (symbol.isNullOrEmpty())
                    ExchangeInfo.getInstance().getQuoteMinNotional(exchange, quote) ?: ""
                else {
                    ExchangeInfo.getInstance().getMinNotional(exchange, symbol) ?: ""
                }
            }
        } ?: ""


        // Rounding up means a default never falls below the minimum at the allowed precision.
        // Example: "0.0075" with 3 digits becomes "0.008". "100000" with 0 digits stays "100000",
        // because toPlainString avoids the exponent form that stripTrailingZeros produces.
        return if (notional.isNotEmpty()) BigDecimal(notional)
            .setScale(amountDigits, RoundingMode.UP).stripTrailingZeros().toPlainString() else ""
    }

    companion object {
        /**
         * Stays null until the first getInstance call.
         */
        private var mInstance: SystemCenter? = null

        val instance @JvmName("instance") get() = getInstance()

        /**
         * The lock makes concurrent first calls create a single object. The init block's storage
         * reads run while the lock is held.
         */
        @Synchronized
        fun getInstance(): SystemCenter {
            if (null == mInstance) {
                mInstance = SystemCenter()
            }
            return mInstance!!
        }
    }
}

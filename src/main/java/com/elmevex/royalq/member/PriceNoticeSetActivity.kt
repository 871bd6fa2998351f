/*
 * Lets the user set price alerts for one exchange symbol. The screen shows the cached last price,
 * the 24h change and a fiat estimate. It manages one "stare" subscription (three toggles plus a
 * trigger frequency) and a list of price-line reminders, each set as a target price or as a
 * percent move. The init method reads the exchange and symbol from the intent, loads both
 * subscription kinds from the API and renders the cached market data. A per-exchange WebSocket
 * opened in onResume writes tickers into ExchangeInfo, and RxBus market events for the matching
 * exchange call refreshLastPrice, which redraws the price texts and both previews. Create, toggle,
 * status and delete actions post to the server and change `list` or stareSubscribe only in success
 * callbacks, then redraw through refreshRecycler or refreshStareSubscribe.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.BottomCheckDialog
import com.elmevex.royalq.dialog.ReminderDialog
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
import com.elmevex.royalq.exchange.module.ExchangeMarket
import com.elmevex.royalq.member.adpater.NoticeReminderAdapter
import com.elmevex.royalq.module.PriceSubscribeBean
import com.elmevex.royalq.util.DecimalValueFilter
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler

import io.dcloud.baselib.log
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket

import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one WebSocket, one RxBus registration and the loaded subscriptions for a single exchange
 * and symbol. All UI updates go through findViewById on each use, so views are looked up again
 * each time rather than cached.
 */
class PriceNoticeSetActivity : BaseSwipeActivity() {

    /**
     * Intent extra keys used by start and read back in init, plus the three trigger values
     * exchanged with the server as config priceTrigConf.
     */
    companion object {
        const val EXTRA_EXCHANGE = "EXTRA_EXCHANGE"
        const val EXTRA_SYMBOL = "EXTRA_SYMBOL"

        /**
         * The frequency dialog lists its items in this order, so position 0 maps to TRIGGER_ONCE,
         * 1 to TRIGGER_DAY and 2 to TRIGGER_REPEAT. Any other stored value is shown and
         * preselected as the repeat item.
         */
        const val TRIGGER_ONCE = "once"
        const val TRIGGER_DAY = "1preDay"
        const val TRIGGER_REPEAT = "repeat"

        /**
         * The symbol may be null; init then keeps it null, and the floating-window toggle ignores
         * clicks for a null or empty symbol.
         */
        fun start(context: Context, exchange: String, symbol: String?) {
            val intent = Intent(context, PriceNoticeSetActivity::class.java).apply {
                putExtra(EXTRA_EXCHANGE, exchange)
                putExtra(EXTRA_SYMBOL, symbol)
            }
            context.startActivity(intent)
        }
    }

    /**
     * RxBus stream registered in initObservable and unregistered in onDestroy with the same
     * instance, so it must stay non-null between those calls for the unregister to match.
     */
    private var observable: Observable<RxBusBean>? = null
    /**
     * At most one ticker socket is held; onResume closes the previous one with normal-closure code
     * 1000 before opening a new one, and onStop closes it.
     */
    private var mTickerSocket: WebSocket? = null
    private var exchange: String? = null
    private var symbol: String? = null
    private var lastPrice = "0"
    /**
     * Replaced in init from ExchangeInfo. Used as the decimal limit for the price input, by the
     * adapter, for preview truncation and as the scale of the IDR division.
     */
    private var priceDigits = 2
    /**
     * Null until the server returns a stare subscription; while null its id is sent as a JSON null
     * and refreshStareSubscribe leaves the views as they are.
     */
    private var stareSubscribe: PriceSubscribeBean? = null
    /**
     * Starts as repeat and is overwritten from the server's stare config or from the frequency
     * dialog; every stare post sends the current value.
     */
    private var priceTrigConf = TRIGGER_REPEAT
    /**
     * Price-line reminders shared by reference with NoticeReminderAdapter, so every change must be
     * followed by refreshRecycler. The create button refuses to add when it already holds 10
     * items.
     */
    internal val list = ArrayList<PriceSubscribeBean>()
    private var reminderAdapter: NoticeReminderAdapter? = null
    private var reminderDialog: ReminderDialog? = null
    private var frequencyDialog: BottomCheckDialog? = null

    /**
     * Each bus event is matched as a pair of event id and exchange string (&& binds tighter than
     * ||). Only the event id belonging to this screen's exchange triggers refreshLastPrice; ids of
     * other exchanges are ignored.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        // Market refresh events of the exchange shown here
        observable?.subscribe { t ->
            if (t.id == BusConstants.BUS_BIAN_MARKET && exchange == "binance"
                || t.id == BusConstants.BUS_HUOBI_MARKET && exchange == "huobi"
                || t.id == BusConstants.BUS_INDODAX_MARKET && exchange == "indodax"
                || t.id == BusConstants.BUS_KRAKEN_MARKET && exchange == "kraken"
                || t.id == BusConstants.BUS_COINBASE_MARKET && exchange == "coinbasepro"
            ) {
                refreshLastPrice()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_price_notice_set
    }

    /**
     * Order matters. The exchange and symbol must be read before priceDigits. priceDigits must be
     * set before initPriceView builds the input filter and the adapter. The views and the adapter
     * must exist before the two fetch callbacks write to them.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        initObservable()

        exchange = intent?.getStringExtra(EXTRA_EXCHANGE)
        symbol = intent?.getStringExtra(EXTRA_SYMBOL)
        priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)
        initStareView()
        initPriceView()
        getStareSubscribe()
        getPriceSubscribe()
        refreshLastPrice()

        // The three tab icons act as a radio group: stare is selected first, and tapping the
        // already selected tab returns early, so its inputs are not cleared.
        findViewById<ImageView>(R.id.iv_stare_set).isSelected = true
        findViewById<ImageView>(R.id.iv_stare_set).setOnClickListener {
            if (findViewById<ImageView>(R.id.iv_stare_set).isSelected) {
                return@setOnClickListener
            }
            findViewById<ImageView>(R.id.iv_stare_set).isSelected = true
            findViewById<ImageView>(R.id.iv_price_set).isSelected = false
            findViewById<ImageView>(R.id.iv_percent_set).isSelected = false
            // Stare mode hides the warning block but keeps the price-set block visible, so the
            // price input area still shows under the stare settings.
            findViewById<LinearLayout>(R.id.layout_stare).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_warning).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_price_set).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_percent_set).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.iv_price_set).setOnClickListener {
            if (findViewById<ImageView>(R.id.iv_price_set).isSelected) {
                return@setOnClickListener
            }
            findViewById<ImageView>(R.id.iv_stare_set).isSelected = false
            findViewById<ImageView>(R.id.iv_price_set).isSelected = true
            findViewById<ImageView>(R.id.iv_percent_set).isSelected = false
            findViewById<LinearLayout>(R.id.layout_stare).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_warning).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_price_set).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_percent_set).visibility = View.GONE

            // Clearing the field fires the price watcher while price mode is already selected. It
            // disables the create button, hides the direction arrow and shows the fiat value of
            // "0".
            findViewById<EditText>(R.id.edt_price).setText("")
        }
        findViewById<ImageView>(R.id.iv_percent_set).setOnClickListener {
            if (findViewById<ImageView>(R.id.iv_percent_set).isSelected) {
                return@setOnClickListener
            }
            findViewById<ImageView>(R.id.iv_stare_set).isSelected = false
            findViewById<ImageView>(R.id.iv_price_set).isSelected = false
            findViewById<ImageView>(R.id.iv_percent_set).isSelected = true
            findViewById<LinearLayout>(R.id.layout_stare).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_warning).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_price_set).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_percent_set).visibility = View.VISIBLE

            // Clearing the field fires the percent watcher in percent mode, which disables the
            // create button and hides the percent preview.
            findViewById<EditText>(R.id.edt_percent).setText("")
        }

        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            finish()
        }
        // The help dialog is built on first tap and reused on later taps.
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (reminderDialog == null) {
                reminderDialog = ReminderDialog(
                    this,
                    getString(R.string.price_notice_desc),
                    false,
                    getString(R.string.price_notice_title)
                )
            }
            reminderDialog?.show()
        }

    }

    /**
     * Closing before reopening keeps a single live socket when the screen returns from the
     * background.
     */
    override fun onResume() {
        super.onResume()
        mTickerSocket?.close(1000, null)
        startWebSocket()
    }

    override fun onStop() {
        mTickerSocket?.close(1000, null)
        super.onStop()
    }

    /**
     * Ends the bus subscription so that market events no longer reach refreshLastPrice after the
     * activity is gone.
     */
    override fun onDestroy() {
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
        super.onDestroy()
    }

    /**
     * An exchange value other than the five listed opens no socket, and mTickerSocket keeps its
     * last (already closed) reference.
     */
    private fun startWebSocket() {
        when (exchange) {
            "binance" -> startBianWebSocket()
            "huobi" -> startHuobiWebSocket()
            "indodax" -> startIndodaxWebSocket()
            "kraken" -> startKrakenWebSocket()
            "coinbasepro" -> startCoinbaseWebSocket()
        }
    }

    /**
     * Wires the floating-window toggle, the frequency picker and the three stare toggles. Each
     * stare toggle posts the full stare config on every change.
     */
    private fun initStareView() {
        var floatMarketList = SystemCenter.getInstance().floatMarketList
        // Matches the exchange exactly and the symbol ignoring case, so "BTCUSDT" and "btcusdt"
        // find the same entry.
        var displayBean = floatMarketList?.firstOrNull {
            it.exchange == exchange && it.symbol.equals(symbol, true)
        }
        findViewById<ImageView>(R.id.iv_window_display).isSelected = displayBean != null
        findViewById<ImageView>(R.id.iv_window_display).setOnClickListener {
            if (symbol.isNullOrEmpty() || OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The toggle changes in place when the user-scoped "sp_float_show" flag is on, or when
            // the item is already shown, so removing is possible even with the flag off. Adding
            // while the flag is off opens MarketWindowSettingActivity instead.
            if (SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                    .getBoolean("sp_float_show", false)
                || findViewById<ImageView>(R.id.iv_window_display).isSelected
            ) {
                findViewById<ImageView>(R.id.iv_window_display).isSelected =
                    !findViewById<ImageView>(R.id.iv_window_display).isSelected
                if (findViewById<ImageView>(R.id.iv_window_display).isSelected) {
                    // The new entry carries only the symbol and the exchange and is kept in
                    // displayBean. A later tap in the same screen can then remove this same
                    // instance from the list.
                    displayBean = ExchangeMarket(
                        symbol!!,
                        null, null, null, 0, exchange
                    )
                    // Creates the list on the first add when SystemCenter had none.
                    floatMarketList = floatMarketList ?: ArrayList()
                    floatMarketList?.add(displayBean!!)
                } else {
                    displayBean?.let { floatMarketList?.remove(it) }
                }
                // Writes the list back to SystemCenter, persists it as JSON under the user-scoped
                // key, and then sends "action_float_update" so that FloatMarketWindowService picks
                // up the change.
                SystemCenter.getInstance().floatMarketList = floatMarketList
                SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "").put(
                    "sp_float_market_list",
                    Gson().toJson(floatMarketList)
                )
                val serviceIntent = Intent(this, FloatMarketWindowService::class.java)
                serviceIntent.action = "action_float_update"
                startService(serviceIntent)
                return@setOnClickListener
            }
            startActivity(Intent(this, MarketWindowSettingActivity::class.java))
        }

        // The dialog is built once. Its preselected position comes from priceTrigConf at that
        // moment, and the chosen item is sent to the server at once through stareSubscribe.
        findViewById<LinearLayout>(R.id.layout_frequency).setOnClickListener {
            if (frequencyDialog == null) {
                val list = ArrayList<String>().apply {
                    add(getString(R.string.reminder_one_time))
                    add(getString(R.string.reminder_a_day))
                    add(getString(R.string.reminder_repeat))
                }
                val checkPosition =
                    if (priceTrigConf == TRIGGER_ONCE) 0 else if (priceTrigConf == TRIGGER_DAY) 1 else 2
                frequencyDialog =
                    BottomCheckDialog(this, list, checkPosition,
                        object : BottomCheckDialog.Callback {
                            override fun onItemClick(position: Int) {
                                priceTrigConf =
                                    if (position == 0) TRIGGER_ONCE else if (position == 1) TRIGGER_DAY else TRIGGER_REPEAT
                                // The label changes before the server replies;
                                // refreshStareSubscribe rewrites it from stareSubscribe after
                                // either success or error.
                                findViewById<TextView>(R.id.tv_frequency).text = list[position]
                                stareSubscribe()
                            }
                        })
            }
            frequencyDialog?.show()
        }

        // Each toggle flips its own selected state first, because stareSubscribe reads all three
        // icons to build the config and the open/close status.
        findViewById<ImageView>(R.id.iv_raise_or_fall).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            findViewById<ImageView>(R.id.iv_raise_or_fall).isSelected =
                !findViewById<ImageView>(R.id.iv_raise_or_fall).isSelected
            stareSubscribe()
        }
        findViewById<ImageView>(R.id.iv_up_or_down).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            findViewById<ImageView>(R.id.iv_up_or_down).isSelected =
                !findViewById<ImageView>(R.id.iv_up_or_down).isSelected
            stareSubscribe()
        }
        findViewById<ImageView>(R.id.iv_high_or_low).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            findViewById<ImageView>(R.id.iv_high_or_low).isSelected =
                !findViewById<ImageView>(R.id.iv_high_or_low).isSelected
            stareSubscribe()
        }
    }

    /**
     * Sets the title, input filters, reminder list and the create-button logic for both price and
     * percent reminders.
     */
    private fun initPriceView() {
        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, symbol)
        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, symbol)
        // With both assets known the title is uppercased as BASE/QUOTE, for example "btc" and
        // "usdt" give "BTC/USDT"; otherwise the raw symbol is shown.
        if (!baseAsset.isNullOrEmpty() && !quoteAsset.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_title).text =
                "${baseAsset.uppercase(Locale.getDefault())}/${quoteAsset.uppercase(Locale.getDefault())}"
        } else {
            findViewById<TextView>(R.id.tv_title).text = symbol
        }

        // The price input accepts at most priceDigits decimals, while the percent input is limited
        // to 2.
        findViewById<EditText>(R.id.edt_price).filters = arrayOf(
            DecimalValueFilter().setDigits(
                priceDigits
            )
        )
        findViewById<EditText>(R.id.edt_percent).filters = arrayOf(DecimalValueFilter().setDigits(2))

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            NoScrollLinearManager(this)
        reminderAdapter =
            NoticeReminderAdapter(this, baseAsset, quoteAsset, priceDigits, list).apply {
                setOnItemListener(object :
                    NoticeReminderAdapter.OnItemListener {
                    // Re-posts an existing reminder with its id and the new status. The stored
                    // price and priceDiff strings are parsed back to doubles so that the config is
                    // sent unchanged.
                    override fun onItemStatusChange(item: PriceSubscribeBean, status: String) {
                        priceSubscribe(
                            item.id,
                            status,
                            item.config.type,
                            item.config.price.toDouble(),
                            item.config.priceDiff.toDouble()
                        )
                    }

                    // The adapter position is passed through and removed from `list` only after
                    // the server confirms the delete.
                    override fun onItemDelete(position: Int, item: PriceSubscribeBean) {
                        deletePriceSubscribe(position, item.id)
                    }

                })
            }
        findViewById<RecyclerView>(R.id.recycler_view).adapter = reminderAdapter

        findViewById<EditText>(R.id.edt_price).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Reacts only in price mode. The create button is enabled for a non-empty value that
            // is not numerically zero, so "0.00" keeps it disabled.
            override fun afterTextChanged(editable: Editable?) {
                val text = editable?.toString() ?: ""
                if (findViewById<ImageView>(R.id.iv_price_set).isSelected) {
                    findViewById<TextView>(R.id.tv_create_reminder).isEnabled =
                        text.isNotEmpty() && text.toDouble() != 0.0
                    refreshLastPriceWithPriceSet()
                }
            }
        })

        findViewById<EditText>(R.id.edt_percent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                val text = editable?.toString() ?: ""
                if (findViewById<ImageView>(R.id.iv_percent_set).isSelected) {
                    findViewById<TextView>(R.id.tv_create_reminder).isEnabled =
                        text.isNotEmpty() && text.toDouble() != 0.0

                    // Clamps the percent to the range 1 to 100. The setText call re-enters this
                    // watcher with the clamped text, so "0.5" becomes "1" and the second pass
                    // shows the preview for 1%. The cursor is moved to the end after each rewrite.
                    if (text.isNotEmpty() && text.toDouble() < 1) {
                        findViewById<EditText>(R.id.edt_percent).setText("1")
                        findViewById<EditText>(R.id.edt_percent).setSelection(
                            findViewById<EditText>(R.id.edt_percent).text.length
                        )
                    } else if (text.isNotEmpty() && text.toDouble() > 100) {
                        findViewById<EditText>(R.id.edt_percent).setText("100")
                        findViewById<EditText>(R.id.edt_percent).setSelection(
                            findViewById<EditText>(R.id.edt_percent).text.length
                        )
                    } else if (text.isNotEmpty()) {
                        findViewById<LinearLayout>(R.id.layout_percent_preview).visibility =
                            View.VISIBLE
                        refreshLastPriceWithPercentSet()
                    } else {
                        findViewById<LinearLayout>(R.id.layout_percent_preview).visibility =
                            View.GONE
                    }
                }
            }
        })

        // Builds a new reminder from whichever input mode is selected; stare mode selects neither
        // branch and does nothing.
        findViewById<TextView>(R.id.tv_create_reminder).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Caps the reminders at 10 on the client, counted from the loaded list.
            if (list.size >= 10) {
                showToast(this, getString(R.string.price_set_max))
                return@setOnClickListener
            }
            if (findViewById<ImageView>(R.id.iv_price_set).isSelected) {
                val price = findViewById<EditText>(R.id.edt_price).text.toString().trim()
                if (price.isEmpty()) {
                    return@setOnClickListener
                }
                // The base price for a target reminder is read fresh from ExchangeInfo here, with
                // "0" used when no market entry exists. A target equal to that base is refused.
                val startPrice = ExchangeInfo.getInstance().getMarketBean(exchange, symbol)?.lastPrice ?: "0"
                if (price.toDouble() == startPrice.toDouble()) {
                    showToast(this, getString(R.string.price_set_limit))
                    return@setOnClickListener
                }
                // Each stored reminder's target is its price plus its priceDiff, for example 100 +
                // 5 = 105, so entering 105 again shows the duplicate toast. The sum is taken for
                // every item, whatever its config type.
                list.any {
                    BigDecimal(it.config.price).add(BigDecimal(it.config.priceDiff)).toDouble() == price.toDouble()
                }.let {
                    if (it) {
                        showToast(this, getString(R.string.price_set_exit))
                        return@setOnClickListener
                    }
                }

                // The difference is signed: base 100 and target 105 give 5, while a target of 95
                // gives -5.
                val priceDiff = BigDecimal(price).subtract(BigDecimal(startPrice)).toDouble()

                priceSubscribe(
                    null,
                    "open",
                    "diffVal",
                    startPrice.toDouble(), priceDiff
                )
            } else if (findViewById<ImageView>(R.id.iv_percent_set).isSelected) {
                val percent = findViewById<EditText>(R.id.edt_percent).text.toString().trim()
                if (percent.isEmpty()) {
                    return@setOnClickListener
                }
                // Converts the percent to a fraction, for example "5" gives 0.05. Dividing a
                // decimal by 100 always terminates, so the exact BigDecimal divide needs no scale.
                val priceDiff =
                    BigDecimal(percent).divide(BigDecimal("100")).toDouble()

                // A percent reminder counts as a duplicate only when both its base price and its
                // fraction match the current lastPrice and the new fraction.
                list.any {
                    it.config.price.toDouble() == lastPrice.toDouble()
                            && it.config.priceDiff.toDouble() == priceDiff
                }.let {
                    if (it) {
                        showToast(this, getString(R.string.percent_set_exit))
                        return@setOnClickListener
                    }
                }

                // Percent reminders use the screen's current lastPrice as their base, unlike
                // target reminders, which re-read ExchangeInfo.
                priceSubscribe(
                    null,
                    "open",
                    "diffPercent",
                    lastPrice.toDouble(), priceDiff
                )
            }
        }
    }

    /**
     * Requests the "stare" subscriptions and keeps only the first one. An empty or null result
     * leaves stareSubscribe unchanged, so refreshStareSubscribe does nothing.
     */
    private fun getStareSubscribe() {
        showLoadingDialog()
        HttpManager.getApiService().getPriceSubscribe(exchange, symbol, "stare")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                // Runs on completion, error or disposal, so the loading dialog is always
                // dismissed.
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<PriceSubscribeBean>() {
                override fun onSuccess(t: MutableList<PriceSubscribeBean>?, pageSize: Int) {
                    if (!t.isNullOrEmpty()) {
                        stareSubscribe = t[0]
                    }
                    refreshStareSubscribe()
                }
            })
    }

    /**
     * The server stores "...Close" flags, and each icon shows the opposite: a close value of false
     * means the toggle is shown as on.
     */
    private fun refreshStareSubscribe() {
        stareSubscribe?.let { item ->
            findViewById<ImageView>(R.id.iv_raise_or_fall).isSelected =
                !item.config.rapidClose
            findViewById<ImageView>(R.id.iv_up_or_down).isSelected =
                !item.config.wideChangeClose
            findViewById<ImageView>(R.id.iv_high_or_low).isSelected =
                !item.config.lowHigh48hClose
            priceTrigConf = item.config.priceTrigConf
            findViewById<TextView>(R.id.tv_frequency).text = if (priceTrigConf == TRIGGER_ONCE) {
                getString(R.string.reminder_one_time)
            } else if (priceTrigConf == TRIGGER_DAY) {
                getString(R.string.reminder_a_day)
            } else {
                getString(R.string.reminder_repeat)
            }
        }
    }

    /**
     * Replaces the whole list with the "priceLine" subscriptions; a null result leaves it empty,
     * and the empty placeholder appears.
     */
    private fun getPriceSubscribe() {
        showLoadingDialog()
        HttpManager.getApiService().getPriceSubscribe(exchange, symbol, "priceLine")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<PriceSubscribeBean>() {
                override fun onSuccess(t: MutableList<PriceSubscribeBean>?, pageSize: Int) {
                    list.clear()
                    t?.let {
                        list.addAll(it)
                    }
                    refreshRecycler()
                }
            })
    }

    /**
     * The status is "open" while at least one of the three toggles is on and "close" when all are
     * off. The config sends each toggle inverted into its close flag, matching what
     * refreshStareSubscribe reads back.
     */
    internal fun stareSubscribe() {
        showLoadingDialog()
        val params = JsonObject()
        val status =
            if (findViewById<ImageView>(R.id.iv_raise_or_fall).isSelected
                || findViewById<ImageView>(R.id.iv_up_or_down).isSelected
                || findViewById<ImageView>(R.id.iv_high_or_low).isSelected
            ) "open" else "close"
        params.addProperty("id", stareSubscribe?.id)
        params.addProperty("exchange", exchange)
        params.addProperty("symbol", symbol)
        params.addProperty("type", "stare")
        params.addProperty("status", status)
        val config = JsonObject()
        config.addProperty("priceTrigConf", priceTrigConf)
        config.addProperty(
            "rapidClose",
            !findViewById<ImageView>(R.id.iv_raise_or_fall).isSelected
        )
        config.addProperty(
            "wideChangeClose",
            !findViewById<ImageView>(R.id.iv_up_or_down).isSelected
        )
        config.addProperty(
            "lowHigh48hClose",
            !findViewById<ImageView>(R.id.iv_high_or_low).isSelected
        )
        // The config object goes under the key "Config" with a capital C, the same key used by
        // priceSubscribe.
        params.add("Config", config)
        HttpManager.getApiService().priceSubscribe(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<PriceSubscribeBean>() {
                override fun onSuccess(t: PriceSubscribeBean) {
                    // The server's reply becomes the stored stare subscription, so its id is sent
                    // with later posts.
                    stareSubscribe = t
                    refreshStareSubscribe()
                }

                // On failure the views are redrawn from the last known stareSubscribe, so the
                // toggles and the frequency label return to the stored state.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    refreshStareSubscribe()
                }
            })
    }

    /**
     * Posts a "priceLine" subscription. A null id is used for new reminders; an existing id is
     * used to change a reminder's status.
     */
    private fun priceSubscribe(id: Number?, status: String, type: String, price: Number, priceDiff: Number) {
        showLoadingDialog()
        val params = JsonObject()
        params.addProperty("id", id)
        params.addProperty("exchange", exchange)
        params.addProperty("symbol", symbol)
        params.addProperty("type", "priceLine")
        params.addProperty("status", status)
        val config = JsonObject()
        config.addProperty("type", type)
        config.addProperty("price", price)
        config.addProperty("priceDiff", priceDiff)
        params.add("Config", config)
        HttpManager.getApiService().priceSubscribe(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<PriceSubscribeBean?>() {
                override fun onSuccess(t: PriceSubscribeBean?) {
                    // For an existing reminder only the local status is updated, not its price
                    // values.
                    if (id != null) {
                        for (item in list) {
                            if (item.id == id) {
                                item.status = status
                                break
                            }
                        }
                    } else {
                        // For a new reminder both inputs are cleared, which also resets the button
                        // and the previews through the watchers. The returned bean is inserted at
                        // the top of the list.
                        findViewById<EditText>(R.id.edt_price).setText("")
                        findViewById<EditText>(R.id.edt_percent).setText("")
                        t?.let { list.add(0, it) }
                    }
                    refreshRecycler()
                }
            })
    }

    /**
     * Deletes a reminder on the server and then removes the entry at the position captured at
     * click time.
     */
    private fun deletePriceSubscribe(
        position: Int,
        id: Number
    ) {
        showLoadingDialog()
        val params = JsonObject()
        params.addProperty("id", id)
        params.addProperty("exchange", exchange)
        params.addProperty("symbol", symbol)
        params.addProperty("type", "priceLine")
        HttpManager.getApiService().delPriceSubscribe(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    list.removeAt(position)
                    refreshRecycler()
                }
            })
    }

    /**
     * Redraws the adapter from the shared list and swaps between the empty image and the list.
     */
    internal fun refreshRecycler() {
        reminderAdapter?.notifyDataSetChanged()
        if (list.isEmpty()) {
            findViewById<ImageView>(R.id.iv_empty_price).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_empty_price).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    /**
     * Subscribes to the combined mini-ticker stream for the lowercased symbol, for example
     * "BTCUSDT" gives ".../stream?streams=btcusdt@miniTicker".
     */
    private fun startBianWebSocket() {
        val client = WebSocketClient.getInstance().client
        mTickerSocket = client.newWebSocket(
            Request.Builder().url(
                "${BinanceHttpManager.wsUrl}/stream?streams=${
                    symbol?.lowercase(Locale.getDefault())
                }@miniTicker"
            )
                .build(), object : WebSocketHandler() {
                // This handler only writes the ticker into ExchangeInfo. The screen's price
                // changes when refreshLastPrice runs from the bus subscription.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    log(text, "ws_binance_notice")
                    val json = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    val streamStr = json?.optString("stream")
                    // Frames that do not parse, or whose stream does not end in "@miniTicker", are
                    // ignored.
                    if (json == null || streamStr == null || !streamStr.endsWith("@miniTicker")) {
                        return
                    }
                    // A missing "data" object is parsed as "{}", which gives an empty ticker that
                    // is still passed on.
                    val tickerStr = json.optJSONObject("data")?.toString() ?: "{}"
                    val miniTicker = Gson().fromJson(tickerStr, BianTicker::class.java)
                    ExchangeInfo.getInstance().updateBianMarket(miniTicker)
                }
            })
    }

    /**
     * Subscribes to the detail channel after the socket opens. Messages arrive as binary frames
     * and are decoded by HuobiUtil before parsing.
     */
    private fun startHuobiWebSocket() {
        val client = WebSocketClient.getInstance().client
        mTickerSocket = client.newWebSocket(
            Request.Builder().url(HuobiHttpManager.wsMarketUrl).build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocket.send("{\"sub\":\"market.${symbol?.lowercase(Locale.getDefault())}.detail\"}")
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Frames that HuobiUtil cannot decode are dropped before logging.
                    val text = HuobiUtil.getWsMessage(bytes) ?: return
                    log(text, "ws_huobi_notice")
                    var json: JSONObject? = null
                    try {
                        json = JSONObject(text)
                    } catch (e: Exception) {
                    }
                    // A ping frame is answered with a pong carrying the same value, and no ticker
                    // work is done for it.
                    if (json != null && json.has("ping")) {
                        webSocket.send("{\"pong\": ${json.optString("ping")}}")
                        return
                    }
                    val channel = json?.optString("ch") ?: return
                    if (!channel.lowercase(Locale.getDefault()).endsWith(".detail")) {
                        return
                    }
                    // A channel such as "market.btcusdt.detail" splits into three parts, and the
                    // middle part "btcusdt" becomes the ticker's symbol; any other shape is
                    // ignored.
                    val channels = channel.split(".")
                    if (channels.size != 3) {
                        return
                    }
                    val marketSymbol = channels[1]
                    val tickStr = json.optJSONObject("tick")?.toString() ?: "{}"
                    val ticker = Gson().fromJson(tickStr, HuobiTicker::class.java)
                    ticker?.let {
                        it.symbol = marketSymbol
                        ExchangeInfo.getInstance().updateHuobiMarket(it)
                    }
                }
            })
    }

    /**
     * After the socket opens, sends {"type":"subscribe","channels":["ticker"],"product_ids":[...]}
     * for one product.
     */
    private fun startCoinbaseWebSocket() {
        val client = WebSocketClient.getInstance().client
        mTickerSocket = client.newWebSocket(
            Request.Builder().url(CoinbaseHttpManager.wsMarketUrl).build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    val params = JsonObject()
                    params.addProperty("type", "subscribe")
                    val channels = JsonArray()
                    channels.add("ticker")
                    params.add("channels", channels)
                    val productIds = JsonArray()
                    val exchangeSymbol =
                        ExchangeInfo.getInstance().getExchangeSymbol("coinbasepro", symbol)
                    // The product id is built as BASE-QUOTE in upper case, for example "BTC-USD",
                    // when symbol info exists. Otherwise it is looked up from the symbol, and an
                    // empty result leaves product_ids empty.
                    val productId = if (exchangeSymbol != null) {
                        val baseAsset =
                            ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, symbol)
                        val quoteAsset =
                            ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, symbol)
                        "${baseAsset.uppercase(Locale.getDefault())}-${quoteAsset.uppercase(Locale.getDefault())}"
                    } else {
                        ExchangeInfo.getInstance().getCoinbaseProductId(symbol)
                    }
                    if (!productId.isNullOrEmpty()) {
                        productIds.add(productId)
                    }
                    params.add("product_ids", productIds)
                    webSocket.send(params.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    log(text, "ws_coinbase_notice")
                    val json = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    // Only "ticker" messages are handled. An unparsable frame gives a null json,
                    // which also fails this check.
                    if (json?.optString("type") != "ticker") {
                        return
                    }
                    // The product id is mapped back to the app's symbol, and the 24h fields and
                    // price are copied into a CoinbaseTicker for ExchangeInfo.
                    val wsTicker = Gson().fromJson(text, CoinbaseWsTicker::class.java)
                    wsTicker?.let {
                        val marketSymbol =
                            ExchangeInfo.getInstance().getCoinbaseSymbol(wsTicker.product_id)
                        val ticker = CoinbaseTicker(
                            it.high_24h, it.price, it.low_24h, it.open_24h,
                            it.volume_24h, it.volume_30d, marketSymbol
                        )
                        ExchangeInfo.getInstance().updateCoinbaseMarket(ticker)
                    }
                }
            })
    }

    /**
     * On open, sends a token request with id 1. The reply carrying id 1 then triggers the channel
     * subscriptions.
     */
    private fun startIndodaxWebSocket() {
        val client = WebSocketClient.getInstance().client
        mTickerSocket = client.newWebSocket(
            Request.Builder().url(IndodaxHttpManager.wsMarketUrl).build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    val params = JsonObject()
                    params.add("params", JsonObject().apply {
                        addProperty("token", IndodaxHttpManager.AUTH_TOKEN)
                    })
                    params.addProperty("id", 1)
                    webSocket.send(params.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    log(text, "ws_indodax_notice")
                    val json = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    // optInt yields 0 when "id" is absent, so only a reply whose id is really 1
                    // triggers the subscriptions.
                    val id = json?.optInt("id")
                    if (id != null && id == 1) {
                        // 订阅
                        run {
                            val params = JsonObject()
                            params.addProperty("method", 1)
                            // Both subscription requests use method 1 and id 2: one for the 24h
                            // summary of all markets, and one for this symbol's lowercased tick
                            // channel.
                            params.addProperty("id", 2)
                            // 24h
                            val data = JsonObject()
                            data.addProperty("channel", "market:summary-24h")
                            params.add("params", data)
                            webSocket.send(params.toString())
                        }

                        run {
                            val params = JsonObject()
                            params.addProperty("method", 1)
                            params.addProperty("id", 2)
                            // tick
                            val data = JsonObject()
                            data.addProperty("channel", "chart:tick-${symbol?.lowercase(Locale.getDefault())}")
                            params.add("params", data)
                            webSocket.send(params.toString())
                        }
                    }

                    // Messages are routed by result.channel; any other channel, or a missing
                    // result, is ignored.
                    val result = json?.optJSONObject("result")
                    val channel = result?.optString("channel")
                    if (channel == "market:summary-24h") {
                        // Each summary row is a list of strings: index 0 is the market symbol and
                        // index 5 the 24h price. Shorter rows give null for missing fields, and
                        // rows without a symbol are skipped. Every market in the summary is
                        // updated, not only this screen's symbol.
                        val ticks = result?.optJSONObject("data")?.optJSONArray("data")
                        if (ticks != null && ticks.length() > 0) {
                            val count = ticks.length()
                            for (i in 0 until count) {
                                val item = ticks.get(i).toString()
                                val ticker: ArrayList<String> =
                                    com.alibaba.fastjson.JSONObject.parseObject(
                                        item, object : TypeToken<ArrayList<String>>() {}.type
                                    )
                                val marketSymbol = if (ticker.size > 0) ticker[0] else null
                                val price24h = if (ticker.size > 5) ticker[5] else null
                                if (!marketSymbol.isNullOrEmpty()) {
                                    ExchangeInfo.getInstance().updateIndodaxPrice24h(
                                        IndodaxWsTicker(
                                            marketSymbol,
                                            null,
                                            price24h
                                        )
                                    )
                                }
                            }
                        }
                    } else if (channel?.startsWith("chart:tick-") == true) {
                        // The symbol is taken from the channel suffix, for example
                        // "chart:tick-btcidr" gives "btcidr". Only the first tick row is read, and
                        // its index 2 is used as the last price.
                        val marketSymbol = result!!.optString("channel").replace("chart:tick-", "")
                        val ticks = result.optJSONObject("data")?.optJSONArray("data")
                        if (ticks != null && ticks.length() > 0) {
                            val item = ticks.get(0).toString()
                            val ticker: ArrayList<String> =
                                com.alibaba.fastjson.JSONObject.parseObject(
                                    item, object : TypeToken<ArrayList<String>>() {}.type
                                )
                            val lastPrice = if (ticker.size > 2) ticker[2] else null
                            ExchangeInfo.getInstance().updateIndodaxMarket(
                                IndodaxWsTicker(
                                    marketSymbol, lastPrice
                                )
                            )
                        }
                    }
                }
            })
    }

    /**
     * After the socket opens, subscribes to "ticker" for this symbol's wsname. With no symbol info
     * the pair array is sent empty.
     */
    private fun startKrakenWebSocket() {
        val client = WebSocketClient.getInstance().client
        mTickerSocket = client.newWebSocket(
            Request.Builder().url(KrakenHttpManager.wsMarketUrl).build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    val params = JsonObject()
                    params.addProperty("event", "subscribe")
                    val subscription = JsonObject()
                    subscription.addProperty("name", "ticker")
                    params.add("subscription", subscription)
                    val pairs = JsonArray()
                    val exchangeSymbol =
                        ExchangeInfo.getInstance().getExchangeSymbol("kraken", symbol)
                    exchangeSymbol?.let {
                        pairs.add(it.wsname)
                    }
                    params.add("pair", pairs)
                    webSocket.send(params.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // JSON object frames are skipped, so only array frames reach the ticker
                    // parsing.
                    if (KrakenUtil.isJsonObject(text)) {
                        return
                    }
                    log(text, "ws_kraken_notice")
                    try {
                        val jsonArray = JSONArray(text)
                        // Expects an array of the form [channelId, tickerObject, "ticker",
                        // "BASE/QUOTE"]; frames whose index 2 is not "ticker" are ignored.
                        if (jsonArray.get(2) != "ticker") {
                            return
                        }
                        val marketName = jsonArray.get(3).toString()
                        val base = marketName.split("/")[0]
                        val quote = marketName.split("/")[1]
                        // Both halves of the pair are mapped through KrakenUtil and joined with no
                        // separator to form the app's symbol.
                        val marketSymbol = KrakenUtil.getWsAssetAltName(base) + KrakenUtil.getWsAssetAltName(
                            quote
                        )
                        val tickStr = jsonArray.getJSONObject(1).toString()
                        val ticker = Gson().fromJson(tickStr, KrakenWsTicker::class.java)
                        ticker?.let {
                            it.symbol = marketSymbol
                            ExchangeInfo.getInstance().updateKrakenMarket(it)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Compares the typed target with lastPrice: above shows the rise icon, below shows the fall
     * icon, and equal or empty hides the arrow and shows the fiat value of "0". For example, with
     * lastPrice 100, a target of 105 shows ic_rose_to.
     */
    private fun refreshLastPriceWithPriceSet() {
        if (findViewById<ImageView>(R.id.iv_price_set).isSelected) {
            val price = findViewById<EditText>(R.id.edt_price).text.toString().trim()
            findViewById<TextView>(R.id.tv_create_reminder).isEnabled =
                price.isNotEmpty() && price.toDouble() != 0.0
            if (price.isNotEmpty() && price.toDouble() > lastPrice.toDouble()) {
                findViewById<ImageView>(R.id.iv_price_rich).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_price_rich).setImageResource(R.drawable.ic_rose_to)
                findViewById<TextView>(R.id.tv_price_set_fiat).text =
                    SystemCenter.getInstance().getCurrencyPrice(price)
            } else if (price.isNotEmpty() && price.toDouble() < lastPrice.toDouble()) {
                findViewById<ImageView>(R.id.iv_price_rich).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_price_rich).setImageResource(R.drawable.ic_down_to)
                findViewById<TextView>(R.id.tv_price_set_fiat).text =
                    SystemCenter.getInstance().getCurrencyPrice(price)
            } else {
                findViewById<ImageView>(R.id.iv_price_rich).visibility = View.GONE
                findViewById<TextView>(R.id.tv_price_set_fiat).text =
                    SystemCenter.getInstance().getCurrencyPrice("0")
            }
        }
    }

    /**
     * Previews both directions of the percent move: rise = last + last×p and fall = last − last×p.
     * For example, last 200 at 5% gives 210 and 190, truncated down to priceDigits; empty input
     * leaves the texts unchanged.
     */
    private fun refreshLastPriceWithPercentSet() {
        if (findViewById<ImageView>(R.id.iv_percent_set).isSelected) {
            val percent = findViewById<EditText>(R.id.edt_percent).text.toString().trim()
            if (percent.isNotEmpty()) {
                val lastPrice = BigDecimal(lastPrice)
                val percent = BigDecimal(percent).divide(BigDecimal("100"))
                val risePrice = lastPrice.add(lastPrice.multiply(percent))
                val downPrice = lastPrice.subtract(lastPrice.multiply(percent))
                findViewById<TextView>(R.id.tv_percent_rich).text =
                    OtherUtils.numberFormatLocal(risePrice.toPlainString(), priceDigits, RoundingMode.DOWN)
                findViewById<TextView>(R.id.tv_percent_down).text =
                    OtherUtils.numberFormatLocal(downPrice.toPlainString(), priceDigits, RoundingMode.DOWN)
            }
        }
    }

    /**
     * Redraws everything that depends on the cached market: the last price and its color, the fiat
     * estimate, the 24h change, and both reminder previews.
     */
    private fun refreshLastPrice() {
        val marketBean = ExchangeInfo.getInstance().getMarketBean(exchange, symbol)
        lastPrice = marketBean?.lastPrice ?: "0"
        val dayZdf = marketBean?.dayZdf ?: "0"
        findViewById<TextView>(R.id.tv_last_price).text =
            OtherUtils.numberFormatLocal(lastPrice, priceDigits)
        // The sign of uOrd picks the color: positive is green, negative is red and zero is grey; a
        // missing market counts as 0.
        val ordInt = marketBean?.uOrd ?: 0
        if (ordInt > 0) {
            findViewById<TextView>(R.id.tv_last_price).setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.color_19A45F
                )
            )
        } else if (ordInt < 0) {
            findViewById<TextView>(R.id.tv_last_price).setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.color_F0636C
                )
            )
        } else {
            findViewById<TextView>(R.id.tv_last_price).setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.color_A3A7AD
                )
            )
        }

        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, symbol)
        // For an IDR quote, lastPrice is divided by the rate stored under "IDR" in
        // "sp_currency_rate", keeping priceDigits decimals and rounding down. For example, 160000
        // at a rate of 16000 gives "10.00". A missing or zero rate gives "0".
        findViewById<TextView>(R.id.tv_price_fiat).text = if (quoteAsset == "IDR") {
            val jsonStr = SPUtils.getInstance().getString("sp_currency_rate")
            var usdtToIdr: String? = "0"
            if (!jsonStr.isNullOrEmpty()) {
                val map: Map<String, Any> = com.alibaba.fastjson.JSONObject.parseObject(
                    jsonStr, object : TypeToken<Map<String, Any>>() {}.type
                )
                usdtToIdr = map["IDR"]?.toString()
            }
            val idrRate = usdtToIdr?.toBigDecimalOrNull()
            val idrPrice = if (idrRate == null || idrRate.signum() == 0) "0" else
                BigDecimal(lastPrice).divide(
                    idrRate,
                    priceDigits,
                    RoundingMode.DOWN
                ).toPlainString()
            SystemCenter.getInstance().getCurrencyPrice(idrPrice)
        } else if (quoteAsset != "USDT") {
            var usdtPrice = "0"
            val usdtMarketBean =
                ExchangeInfo.getInstance().getMarketBean("binance", "${quoteAsset}USDT")
            usdtMarketBean?.let {
                usdtPrice = it.lastPrice ?: "0"
            }
            val price = BigDecimal(usdtPrice).multiply(BigDecimal(lastPrice)).toPlainString()
            SystemCenter.getInstance().getCurrencyPrice(price)
        } else {
            // A USDT quote passes lastPrice to the currency conversion unchanged.
            SystemCenter.getInstance().getCurrencyPrice(lastPrice)
        }
        // dayZdf is divided by 100 before percent formatting, for example "2.5" becomes "0.025",
        // and then formatted with 2 decimals.
        findViewById<TextView>(R.id.tv_ups_downs).text =
            OtherUtils.percentNumberFormatLocal(
                BigDecimal(dayZdf).divide(BigDecimal("100")).toPlainString(),
                2,
                null,
                null,
                true
            )
        // The change text uses the same green, red and grey scheme as the last price, chosen by
        // the sign of dayZdf.
        if (dayZdf.toDouble() > 0) {
            findViewById<TextView>(R.id.tv_ups_downs).setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.color_19A45F
                )
            )
        } else if (dayZdf.toDouble() < 0) {
            findViewById<TextView>(R.id.tv_ups_downs).setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.color_F0636C
                )
            )
        } else {
            findViewById<TextView>(R.id.tv_ups_downs).setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.color_A3A7AD
                )
            )
        }
        // Both previews are recomputed against the new lastPrice; each does nothing unless its tab
        // is selected.
        refreshLastPriceWithPriceSet()
        refreshLastPriceWithPercentSet()
    }


}

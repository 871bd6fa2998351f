/*
 * Shows one symbol's trading strategy on one exchange and lets the user change it: start, stop,
 * loop mode, full or sub-position mode, start price, manual cover buys and manual profit sells. On
 * resume, REST calls load the settings, symbol, strategy status and layer count, and a ticker
 * WebSocket for the current exchange is opened. Results land in shared fields (tradeSetBean,
 * symbolsBean, coverNum, the trigger prices and the manual order values), which the refresh
 * methods turn into views. When a live price crosses an armed trigger, the status is read again,
 * but refreshStrategyCount limits how often. Action clicks first pass through strategyWizard.
 */
package com.elmevex.royalq.transaction

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.ClearanceDialog
import com.elmevex.royalq.dialog.CoverDialog
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.home.RequiredLoadingActivity
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.transaction.adapter.SubPositionAdapter
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxTimer
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.Observable
import okhttp3.WebSocket
import java.util.Locale
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.AppAlertDialog
import com.elmevex.royalq.dialog.NoMoreReminderDialog
import com.elmevex.royalq.dialog.StartPriceDialog
import com.elmevex.royalq.dialog.StrategyModeDialog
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
import com.elmevex.royalq.member.PriceNoticeSetActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.OrderBean
import com.elmevex.royalq.module.PriceSubscribeBean
import com.elmevex.royalq.module.StrategyBean
import com.elmevex.royalq.module.SubPositionBean
import com.elmevex.royalq.module.TradeSetRequest
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.dcloud.baselib.log
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.util.ToastUtils
import io.dcloud.component.common.ActivityCollector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import okhttp3.Request
import okhttp3.Response
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the strategy of one symbol and controls it: manual cover, start, stop,
 * symbol lookup and strategy status refresh.
 * Strategy details screen for one symbol on one exchange. It shows cover (buy) and take-profit
 * (sell) targets and re-reads the strategy when a live price crosses either target.
 * Every click on it is routed through onClick.
 */
class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(), BaseContract.View, View.OnClickListener {

    /**
     * The one live ticker socket. onResume closes it before opening a new one and onStop closes
     * it, so at most one socket feeds priceTrigger at a time.
     */
    private var mTickerSocket: WebSocket? = null

    /**
     * Taken from the intent in init, either from the passed SymbolsBean or from EXTRA_SYMBOL. It
     * is the exchange symbol key sent with every request on this screen.
     */
    private var symbol: String? = null
    /**
     * Filled by getTradeSet from the first element of the returned list. Most actions refuse to
     * run while it is null, and the request builders in onClick read its fields with !!.
     */
    var tradeSetBean: TradeSetBean? = null

    //单子策略类型
    private var strategyMode = 0 // 0: full mode, 1: sub mode, 2: sub mode with real settlement
    // Set while the strategy status is "nottrigger"
    private var checkCoverTrigger = false
    /**
     * Cleared by priceTrigger as soon as it fires, so a crossing leads to at most one delayed
     * status refresh until stgyStatus arms it again.
     */
    private var checkProfitTrigger = false

    /**
     * Kept so refreshLastPrice can push new prices into an open dialog. The dialog callback sets
     * it back to null.
     */
    private var clearanceDialog: ClearanceDialog? = null
    /**
     * Held for the same reason as clearanceDialog and released in the CoverDialog callback.
     */
    private var coverDialog: CoverDialog? = null
    /**
     * Pending manual cover order. It is set from the strategy config in stgyStatus or from a
     * successful mCover call, and refreshBuyPrice reads it.
     */
    private var mCoverPrice: String? = null
    private var mCoverAmount: String? = null
    /**
     * Kept as a string and compared numerically in refreshBuyPrice: 0 shows "≤", 1 shows "≥", and
     * any other value shows the plain price.
     */
    private var mCoverDirect: String? = null

    /**
     * RxBus subscription created in initObservable and unregistered in onDestroy, so market events
     * stop reaching a destroyed screen.
     */
    private var observable: Observable<RxBusBean>? = null

    /**
     * Exchange key from EXTRA_EXCHANGE, "binance" when missing. It selects the ticker socket, the
     * bus events, the logo and the per-exchange digit lookups.
     */
    var exchange: String = "binance"
    /**
     * Exchange metadata for the symbol, looked up once in init. It supplies base and quote assets
     * and minNotional for the MIN_NOTIONAL error toast.
     */
    private var exchangeSymbol: ExchangeSymbol? = null

    /**
     * Number of stgyStatus calls since the last reset. getTradeSet and coverStatus reset it to 0.
     */
    private var refreshStrategyCount = 0

    /**
     * Redraws the position block from symbolsBean: quantity, average price, position value, run or
     * pause button and sync badge. It ends with refreshLastPrice so the profit percentage matches
     * the same bean.
     */
    private fun refreshSymbols() {
        symbolsBean?.apply {
            // Digit counts come from ExchangeInfo per exchange and symbol, and every number below
            // is cut with RoundingMode.DOWN so shown values never round up.
            val priceDigits = ExchangeInfo.instance.getPriceDigits(exchange, this.symbol)
            val qtyDigits = ExchangeInfo.instance.getQuantityDigits(exchange, this.symbol)
            val baseAsset = ExchangeInfo.instance.getSymbolBaseAsset(exchangeSymbol, this@StrategyDetailsActivity.symbol)
            val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(exchangeSymbol, this@StrategyDetailsActivity.symbol)

            // A null or empty quantity is treated as "0", so the BigDecimal product below never
            // gets an empty string.
            val qty = if (this.tradeQty.isNullOrEmpty()) "0" else this.tradeQty
            findViewById<TextView>(R.id.tv_qty).text =
                OtherUtils.numberFormatLocal(qty, qtyDigits, RoundingMode.DOWN)
            findViewById<TextView>(R.id.tv_qty_title).text = getString(R.string.position_qty) + "(${baseAsset.toUpperCase()})"

            val avgPrice = if (this.avgPrice.isNullOrEmpty()) "0" else this.avgPrice
            findViewById<TextView>(R.id.tv_avg_price).text =
                OtherUtils.numberFormatLocal(avgPrice, priceDigits, RoundingMode.DOWN)

            // Position value is avgPrice × qty. For example, an average of 2.5 and a quantity of 4
            // show 10 in the quote asset.
            val amount = BigDecimal(avgPrice).multiply(BigDecimal(qty))
            findViewById<TextView>(R.id.tv_amount).text =
                OtherUtils.numberFormatLocal(amount.toPlainString(), priceDigits, RoundingMode.DOWN)
            findViewById<TextView>(R.id.tv_amount_title).text = getString(R.string.position_amount) + "(${quoteAsset.toUpperCase()})"

            // The button shows the action the user can take: while the strategy is "start" it
            // offers pause in the red color, and any other status offers start in the blue color.
            if (this.setStatus == "start") {
                findViewById<TextView>(R.id.tv_status).text = resources.getString(R.string.pause)
                findViewById<TextView>(R.id.tv_status)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            this@StrategyDetailsActivity,
                            R.color.color_F0636C
                        )
                    )
            } else {
                findViewById<TextView>(R.id.tv_status).text = resources.getString(R.string.start)
                findViewById<TextView>(R.id.tv_status)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            this@StrategyDetailsActivity,
                            R.color.color_0051BE
                        )
                    )
            }

            // The sync badge is shown only when the bean's star field is non-empty.
            if (!star.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_sync).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tv_sync).visibility = View.GONE
            }
        }

        refreshLastPrice()
    }

    /**
     * stgyStatus proceeds while refreshStrategyCount ≤ this value. With 1, counts 0 and 1 pass and
     * count 2 is refused, so each reset allows two status reads.
     */
    private var refreshStrategyMax = 1

    /**
     * Pending manual profit (sell) order, set the same way as the cover fields.
     * showStrategyModeDialog refuses sub mode while it holds a non-zero price.
     */
    private var mProfitPrice: String? = null
    private var mProfitQty: String? = null
    private var mProfitDirect: String? = null

    /**
     * The symbol with its position and run status. It comes from the intent and is replaced by
     * symbol() with the server copy on each resume.
     */
    private var symbolsBean: SymbolsBean? = null
    private var openSymbolList: MutableList<SymbolsBean> = mutableListOf()
    private var binanceWsMarketPath: String? = null
    /**
     * Layer count from tradeStatus, one less than the server's cengshu and never below 0. It
     * indexes tradeSetBean.cover and gates the sub-position tab.
     */
    private var coverNum: Int? = null
    /**
     * Automatic cover trigger price from stgyStatus, null when the server value is empty or zero.
     * priceTrigger arms a refresh when the price falls to it or below.
     */
    private var coverPrice: String? = null
    /**
     * Creation time of the latest filled buy above layer 0, loaded by orders(). Within 60 seconds
     * of it, ll_cover_up asks for confirmation before another manual cover.
     */
    private var coverTime: Long? = null
    /**
     * Pullback price for the cover. When set it takes precedence over coverPrice in
     * refreshStrategy.
     */
    private var coverBackPrice: String? = null
    /**
     * Profit trigger price. priceTrigger watches for the price reaching it or going above.
     */
    private var profitPrice: String? = null
    private var profitBackPrice: String? = null
    /**
     * Manual-adjust switch from the server config. Only "stop" counts as off, and coverStatus()
     * updates it after a successful toggle.
     */
    private var coverStatus: String? = null

    /**
     * Gate for getNoticeSubscribe. It starts true, is cleared after each query, and is set again
     * when the notice settings screen is opened, so the icon is queried again on the next resume.
     */
    private var refreshNoticeState = true

    fun useEventBus(): Boolean {
        return true
    }

    /**
     * Listens on RxBus for market-update events. Only the event id that matches the current
     * exchange refreshes the price, so updates for other exchanges are ignored.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe { bean ->
            if ((bean.id == BusConstants.BUS_BIAN_MARKET && exchange == "binance")
                || (bean.id == BusConstants.BUS_HUOBI_MARKET && exchange == "huobi")
                || (bean.id == BusConstants.BUS_COINBASE_MARKET && exchange == "coinbasepro")
                || (bean.id == BusConstants.BUS_INDODAX_MARKET && exchange == "indodax")
                || (bean.id == BusConstants.BUS_KRAKEN_MARKET && exchange == "kraken")
            ) {
                // The subscription has no scheduler, so refreshLastPrice runs on whatever thread
                // posted the event.
                refreshLastPrice()
            }
        }
    }

    /**
     * Shows the last price from ExchangeInfo's market cache and the unrealised change against the
     * average price, then forwards the price to any open cover or clearance dialog.
     */
    private fun refreshLastPrice() {
        symbolsBean?.apply {
            val priceDigits = ExchangeInfo.instance.getPriceDigits(exchange, this.symbol)
            val qty = if (this.tradeQty.isNullOrEmpty()) "0" else this.tradeQty
            val avgPrice = if (this.avgPrice.isNullOrEmpty()) "0" else this.avgPrice
            // Recomputed from the same defaults as refreshSymbols, so an empty position gives 0
            // and the division below is skipped.
            val positionAmount = BigDecimal(avgPrice).multiply(BigDecimal(qty))

            // A missing market entry gives "0", which shows a zero price and a 0 change.
            val bean = ExchangeInfo.instance.getMarketBean(exchange, this.symbol)
            val lastPrice = bean?.lastPrice ?: "0"

            findViewById<TextView>(R.id.tv_last_price).text =
                OtherUtils.numberFormatLocal(lastPrice, priceDigits)

            // Change = (last − avg) × qty ÷ (avg × qty), cut to 4 decimals before percent
            // formatting. For example, avg 100, last 103 and qty 2 give 6 ÷ 200 = 0.0300, shown as
            // about 3%.
            if (lastPrice.toDouble() > 0.0) {
                val priceFull = BigDecimal(lastPrice).subtract(BigDecimal(avgPrice))
                val profitFull = priceFull.multiply(BigDecimal(qty))
                // A zero position value would make the division fail, so the change is forced to
                // 0.
                val increase = if (positionAmount.toDouble() == 0.0) BigDecimal("0")
                else profitFull.divide(positionAmount, 4, RoundingMode.DOWN)
                findViewById<TextView>(R.id.tv_increase).text =
                    OtherUtils.percentNumberFormatLocal(increase.toPlainString(), 2, RoundingMode.DOWN)
            } else {
                findViewById<TextView>(R.id.tv_increase).text =
                    OtherUtils.percentNumberFormatLocal("0")
            }
        }

        // These are plain safe calls, so closed dialogs, whose fields were set to null in their
        // callbacks, are skipped.
        coverDialog?.refreshLastPrice()
        clearanceDialog?.refreshLastPrice()
    }

    /**
     * The screen uses the ExchangePresenter from the MVP base. Network calls here go straight to
     * HttpManager.
     */
    override fun createPresenter(): BaseContract.Presenter {
        return ExchangePresenter()
    }

    override fun createView(): BaseContract.View {
        return this
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_strategy_details
    }

    /**
     * Reads the intent, draws the static header, sets up the tab and sub-position list, registers
     * the IM observer and wires every click to onClick. Data loading is left to onResume.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)

        // Registered before the intent is read. The filter reads the exchange field only when an
        // event arrives.
        initObservable()

        // The bean extra takes precedence: when it is present its symbol is used and EXTRA_SYMBOL
        // is ignored.
        exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"
        symbolsBean = intent?.getSerializableExtra(EXTRA_BEAN) as SymbolsBean?
        symbol = if (symbolsBean != null) symbolsBean?.symbol else intent?.getStringExtra(EXTRA_SYMBOL)
        // Can be null for an unknown symbol. The asset lookups below are then given null, and the
        // title falls back to the upper-cased raw symbol when either asset is empty.
        exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, symbol)
        when (exchange) {
            "kraken" -> findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_kraken_large)
            "coinbasepro" -> findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_coinbase_large)
            "binance" -> findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_binance_large)
            "huobi" -> findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_huobi_large)
            "indodax" -> findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_indodax_large)
        }
        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, symbol)
        findViewById<TextView>(R.id.tv_symbol).text = if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) "${baseAsset.uppercase(Locale.getDefault())}/${quoteAsset.uppercase(Locale.getDefault())}" else symbol?.uppercase(Locale.getDefault()) ?: ""

        // Fills the position block at once from the intent bean. symbol() later replaces the bean
        // with fresh server data.
        refreshSymbols()


        // Tab 1 swaps the info block for the sub-position list. Any other tab, or a null tab,
        // shows the info block.
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                if ((p0?.position ?: 0) == 1) {
                    findViewById<LinearLayout>(R.id.ll_info).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_sub_position).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.ll_info).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_sub_position).visibility = View.GONE
                }
            }

        })

        // The sub-position adapter is built with the symbol's price and quantity digits from
        // ExchangeInfo.
        val layoutManager = NoScrollLinearManager(this)
        findViewById<RecyclerView>(R.id.recycler_sub_position).layoutManager = layoutManager
        val pricePrecision: Int = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)
        val quantityPrecision: Int = ExchangeInfo.getInstance().getQuantityDigits(exchange, symbol)
        subPositionAdapter = SubPositionAdapter(this, pricePrecision, quantityPrecision)

        findViewById<RecyclerView>(R.id.recycler_sub_position).adapter = subPositionAdapter

        // Registers for incoming IM messages with true. onDestroy passes the same observer with
        // false to remove it, so the same instance must be kept.
        val service = NIMClient.getService(MsgServiceObserve::class.java)
        service.observeReceiveMessage(messageReceiverObserver, true)

        findViewById<ImageView>(R.id.iv_return).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_log).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_order).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_notice_set).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_alert).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_loop).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_sell_all).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel_sell).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_cover_up).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel_buy).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_call).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_order_type).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_set).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_start_price).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_status).setOnClickListener(this)
    }

    // Schedules a refresh when a trade message mentions this symbol on the current exchange
    private val messageReceiverObserver = object : Observer<List<IMMessage>?> {
        // Scans a batch of IM messages for a trade notice about this screen's symbol and exchange,
        // and schedules one delayed action per batch when one is found.
        override fun onEvent(messages: List<IMMessage>?) {
            // A null batch is ignored.
            messages?:return
            var isFind = false
            for (message in messages) {
                // Matches when the sender is the "trade" IM account, the text contains the
                // upper-cased symbol, the exchange is one of the five supported keys, and the text
                // contains the exchange key ignoring case.
                if (message.fromAccount==UserInfo.getInstance().getImAccount("trade")
                    && message.content.contains(symbol?.uppercase(Locale.getDefault()) ?: "")
                    && exchange in listOf("binance", "huobi", "coinbasepro", "indodax", "kraken")
                    && message.content.contains(exchange, true)
                ) {
                    isFind = true
                    break
                }
            }
            // The loop stops at the first match, so a batch with many matching messages still
            // starts only one timer.
            if (isFind) {
                // MessageReceiverTimerAction is handed this activity and run after 1000 ms.
                val rxTimer = RxTimer()
                rxTimer.timer(1000, MessageReceiverTimerAction(this@StrategyDetailsActivity))
            }
        }
    }

    /**
     * Handler on the main looper, used by refreshNoticeTimer to reschedule itself.
     */
    private val publicHandler = Handler(Looper.getMainLooper())

    private var refreshNoticeTimer = object : Runnable {
        override fun run() {

            if (refreshNoticeState) {
                publicHandler.postDelayed(this, 15 * 1000)
            }
        }

    }


    private var subPositionAdapter: SubPositionAdapter? = null
    fun refreshSubPosition() {

        if (symbol != null) {

        }
    }

    /**
     * Intent extra keys. The start helpers below write the same literal strings, so a renamed
     * constant must be changed in both places.
     */
    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"
        const val EXTRA_BEAN = "extra_bean"
        const val EXTRA_SYMBOL = "extra_symbol"

        /**
         * Opens the screen with a full SymbolsBean, which init shows at once before the server
         * copy arrives.
         */
        fun start(context: Context, exchange: String, symbolsBean: SymbolsBean) {
            val intent = Intent(context, StrategyDetailsActivity::class.java)
            intent.putExtra("extra_exchange", exchange)
            intent.putExtra("extra_bean", symbolsBean)
            context.startActivity(intent)
        }

        /**
         * Opens the screen with only a symbol key. symbolsBean stays null until symbol() finds the
         * symbol in the server list.
         */
        fun start(context: Context, exchange: String, symbol: String) {
            val intent = Intent(context, StrategyDetailsActivity::class.java)
            intent.putExtra("extra_exchange", exchange)
            intent.putExtra("extra_symbol", symbol)
            context.startActivity(intent)
        }
    }

    /**
     * Routes every click on the screen. Most actions first drop repeated taps through
     * OtherUtils.isFastClick and then pass strategyWizard before any request.
     */
    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {

            // Sends a manual profit with zero price, quantity, full flag and direction. The
            // confirmation below treats those zeros as clearing the pending sell.
            R.id.tv_cancel_sell -> {
                if (OtherUtils.isFastClick()) return
                // On success, refreshSellPrice hides ll_sell because mProfitPrice is now "0".
                strategyWizard(null) {
                    //取消卖单
                    mProfit("0", "0", "0", "0")
                }
            }
            R.id.iv_return -> {
                finish()
            }
            // Log and record screens are opened with the same exchange and symbol and skip
            // strategyWizard.
            R.id.tv_log -> {
                if (OtherUtils.isFastClick()) return
                LogV2Activity.start(this, exchange, symbol)
            }
            R.id.tv_order -> {
                if (OtherUtils.isFastClick()) return
                TransactionRecordActivity.start(this, exchange, symbol)

            }
            // Sets refreshNoticeState so the next onResume queries the notice icon again. It also
            // closes any PriceNoticeSetActivity already open, so only one instance stays on the
            // stack.
            R.id.iv_notice_set -> {
                if (OtherUtils.isFastClick()) return
                refreshNoticeState= true
                ActivityCollector.getActivity(PriceNoticeSetActivity::class.java)?.finish()
                PriceNoticeSetActivity.start(this, exchange, symbol)
            }
            // Shows an information dialog only. There is no fast-click check, so quick taps can
            // open it more than once.
            R.id.iv_alert -> {
                AppAlertDialog(
                    this@StrategyDetailsActivity,
                    getString(R.string.quantify_tips)
                ).show()
            }
            // Toggles between one-shot and loop mode by sending the whole current setting back
            // with only loop flipped.
            R.id.ll_loop -> {
                if (OtherUtils.isFastClick()) return
                // When there is no position and no setting, the user gets a hint. With a position
                // but no setting the click does nothing.
                val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                if(tradeSetBean==null){
                    return
                }
                // Each cover layer is converted to numbers, with null or empty strings becoming
                // 0.0. For example, a layer with rate "0.03" and empty back gives rate 0.03 and
                // back 0.0.
                val coverList= ArrayList<TradeSetRequest.Cover>()
                tradeSetBean!!.cover?.forEach {cover ->
                    coverList.add(TradeSetRequest.Cover(        cover.amount?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.back?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.rate?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.mut?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.takeProfitRate?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.takeProfitBack?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0
                    ))

                }
                // firstPrice falls back to 0.0 when unset. stopPrice is passed on as it is, which
                // may be null.
                val bsRequest = TradeSetRequest(coverList,
                    tradeSetBean!!.exchange!!,
                    tradeSetBean!!.ext,

                    BigDecimal(tradeSetBean!!.firstAmount).toDouble(), tradeSetBean!!.loop,tradeSetBean!!.symbol
                    ,tradeSetBean!!.takeProfitBack.toDouble(),tradeSetBean!!.takeProfitRate.toDouble(),
                    tradeSetBean!!.firstPrice?.toDouble() ?: 0.0,tradeSetBean!!.stopPrice?.toDouble(),
                    tradeSetBean!!.firstRate)
                // Toggle the loop flag of the current setting
                if(tradeSetBean!!.loop==0){
                    bsRequest.loop = 1
                }else{
                    bsRequest.loop = 0
                }

                // tradeSet reloads the setting on success, so refreshTraderSet redraws the loop
                // label from the server value rather than from this request.
                tradeSet(bsRequest)

            }
            // Sell-all first checks for a position, then for conflicting running strategies. The
            // clearance dialog opens only when no conflict remains.
            R.id.ll_sell_all -> {
                if (OtherUtils.isFastClick()) return
                val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                // A setting without a position can't be sold, so a separate hint is shown.
                if(tradeQty.toDouble() == 0.0){
                    showToast(this,resources.getString(R.string.none_position))
                    return
                }
                strategyWizard(null) {

                    try {
                        // checkSymbolStartEnable gives the running symbols on this exchange that
                        // share an asset with this one. Each must be stopped before the clearance
                        // dialog opens.
                        checkSymbolStartEnable{ conflict ->
                            if(conflict.isNotEmpty()){
                                //提示冲突
                                val stopStrategy: String = StringBuilder().apply {
                                    // Builds a comma-separated list of the conflicts for the
                                    // message. For example, two conflicts shown as A/B and C/D
                                    // give "A/B,C/D".
                                    conflict.forEachIndexed {index,s ->
                                        //最好能把币种名称显示出来，而不是某种交易所支持的类型好符号
                                        val coinExchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, s)

                                        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(coinExchangeSymbol, s)
                                        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(coinExchangeSymbol, s)
                                        // Shows base/quote when both assets are known and falls
                                        // back to the raw symbol otherwise.
                                        if(baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()){
                                            append(baseAsset+"/"+quoteAsset)
                                        }else{
                                            append(s)
                                        }

                                        if (index < conflict.size - 1) {
                                            append(",")
                                        }
                                    }
                                }.toString()
                                // The same list is passed twice because the format string takes it
                                // in two places.
                                AlertDialog.Builder(this@StrategyDetailsActivity)
                                    .setMessage(
                                        String.format(
                                            resources.getString(R.string.strategy_sell_conflict_tips),stopStrategy,stopStrategy
                                        )
                                    )
                                    .setNegativeButton(
                                        resources.getString(R.string.cancel),
                                        null
                                    )
                                    .setPositiveButton(
                                        resources.getString(R.string.stop_now)
                                    ) { dialog, which ->
                                        dialog.dismiss()
                                        // tradeStopBatch stops every conflicting symbol, then runs
                                        // ClearanceDialogAction with this activity.
                                        tradeStopBatch(conflict, ClearanceDialogAction(this@StrategyDetailsActivity))
                                    }
                                    .show()
                            }else{
                                // The strategy's departLimit, or 0 when unknown, is passed to the
                                // dialog as its direct argument.
                                showClearanceDialog(tradeSetBean?.departLimit?:0)
                            }
                        }
                    } catch (e: Exception) {
                        toast(e.message)
                    }
                }


            }
            // Manual cover buy. It needs a position, and it warns if the last cover filled less
            // than a minute ago.
            R.id.ll_cover_up -> {
                if (OtherUtils.isFastClick()) return
                val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                if(tradeQty.toDouble() == 0.0){
                    showToast(this,resources.getString(R.string.none_position))
                    return
                }
                // When coverTime is still unknown, orders() starts loading it. The request is
                // asynchronous, so the check below uses whatever value coverTime holds when the
                // click is handled.
                if (coverTime == null) {
                    orders()
                }

                strategyWizard(null) {
                    when (exchange) {

                        else -> {
                            // The window is 60 000 ms. For example, a cover filled 30 s ago gives
                            // 30 000 < 60 000, so the repeat-cover confirmation is shown first.
                            if (coverTime!=null && (System.currentTimeMillis() - coverTime!!) < 1000 * 60) {
                                showAlertDialog(resources.getString(R.string.cover_repeat_tips)) { _, _ ->
                                    showCoverDialog()
                                }
                            } else {
                                showCoverDialog()
                            }
                        }
                    }
                }
            }
            // Sends a manual cover of zeros, which refreshBuyPrice then hides because the price is
            // zero.
            R.id.tv_cancel_buy -> {
                if (OtherUtils.isFastClick()) return
                strategyWizard(null) {
                    //取消买单
                    mCover("0", "0", "0")
                }
            }
            // Asks for confirmation before flipping the manual-adjust switch. coverStatus()
            // updates the icon only after the server accepts the change.
            R.id.ll_call -> {
                if (OtherUtils.isFastClick()) return
                // Only "stop" counts as disabled; any other value, null included, is treated as
                // enabled.
                if (coverStatus == "stop") {
                    //开启手动调整功能
                    showAlertDialog(resources.getString(R.string.open_call_tips)) { _, _ ->
                        coverStatus("start")
                    }
                } else {
                    //关闭手动调整功能
                    showAlertDialog(resources.getString(R.string.close_call_tips)) { _, _ ->
                        coverStatus("stop")
                    }
                }

            }
            // Opens the full or sub mode picker. The reminder is skipped once the user has set
            // "sp_strategy_mode_reminder" in preferences keyed by the user id.
            R.id.ll_order_type -> {
                if (OtherUtils.isFastClick()) return
                if(tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                // Without a logged-in user the preference file is keyed by an empty id.
                val noTips = SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "").getBoolean("sp_strategy_mode_reminder", false)
                if (!noTips) {
                    NoMoreReminderDialog(this, getString(R.string.strategy_mode_reminder), "sp_strategy_mode_reminder", object : NoMoreReminderDialog.Callback {
                        override fun callback() {
                            showStrategyModeDialog()
                        }
                    }).show()
                } else {
                    showStrategyModeDialog()
                }
            }
            // Opens the settings editor for this symbol. The intent is also given to
            // strategyWizard, so a setup flow started there can carry it on.
            R.id.tv_set -> {
                if (OtherUtils.isFastClick()) return
                if (symbol == null) {
                    return
                }
                val intent =
                    Intent(
                        this,
                        StrategySetActivity::class.java
                    )
                val symbolsList = mutableListOf<String>()
                // The settings screen takes a list of symbols, so this one is wrapped in a
                // one-item list.
                symbolsList.add(symbol!!)
                // extra_set may be null, and StrategySetActivity then gets no current setting to
                // edit.
                intent.putExtra("extra_type", "TYPE_SYMBOL")
                intent.putExtra("extra_set", tradeSetBean)
                intent.putExtra("extra_exchange", exchange)
                intent.putExtra("extra_symbol", symbolsList as Serializable)
                strategyWizard(intent) {
                    startActivity(intent)
                }
            }
            // Sets the price at which the strategy opens. Changing it is refused while the
            // strategy runs, and this button has no fast-click check.
            R.id.ll_start_price -> {
                val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                if(tradeSetBean==null){
                    return
                }

                // setStatus "start" means the strategy is running, and the start price can't be
                // changed then.
                if(symbolsBean?.setStatus.equals("start")){
                    showToast(this,resources.getString(R.string.sell_all_tips4))
                    return
                }
                StartPriceDialog(this@StrategyDetailsActivity, exchange, symbol,ExchangeInfo.getInstance().getExchangeSymbol(exchange,symbol) ,object: StartPriceDialog.Callback {
                    override fun callback(text: String) {
                        // Builds the same request as the loop toggle, but firstPrice comes from
                        // the dialog text, with empty text becoming 0.0.
                        val coverList= ArrayList<TradeSetRequest.Cover>()
                        tradeSetBean!!.cover?.forEach {cover ->
                            coverList.add(TradeSetRequest.Cover(        cover.amount?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.back?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.rate?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.mut?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.takeProfitRate?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.takeProfitBack?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0
                            ))

                        }
                        val bsRequest = TradeSetRequest(coverList,
                            tradeSetBean!!.exchange!!,
                            tradeSetBean!!.ext,

                            BigDecimal(tradeSetBean!!.firstAmount).toDouble(), tradeSetBean!!.loop,tradeSetBean!!.symbol
                            ,tradeSetBean!!.takeProfitBack.toDouble(),tradeSetBean!!.takeProfitRate.toDouble(),
                            if(text.isEmpty()) 0.0 else text.toDouble(),tradeSetBean!!.stopPrice?.toDouble(),
                            tradeSetBean!!.firstRate)

                        // The label below is updated before the request finishes. tradeSet's
                        // reload then rewrites it from the server value on success.
                        tradeSet(bsRequest)

                        // Zero or empty input clears the label, in line with getTradeSet, which
                        // also shows nothing for a zero firstPrice.
                        if(text.isNotEmpty()&&text.toDouble()!=0.0){
                            findViewById<TextView>(R.id.tv_start_price).text =
                                OtherUtils.numberFormatLocal(text)
                        }else{
                            findViewById<TextView>(R.id.tv_start_price).text =
                                ""
                        }
                    }

                }).show()

            }
            // One button for start and stop, chosen by the current setStatus.
            R.id.tv_status -> {
                if (OtherUtils.isFastClick()) return
                // Any status other than "start", null included, takes the start path: reminder,
                // then balance check, then conflict check.
                if(symbolsBean?.setStatus != "start"){
                    strategyWizard(null) {
                        // The start reminder is skipped when the user has ticked the
                        // no-more-reminder box for "sp_strategy_start_reminder".
                        // NoMoreReminderCallback is handed this activity.
                        val noTips = SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "").getBoolean("sp_strategy_start_reminder", false)
                        if (!noTips) {
                            NoMoreReminderDialog(
                                this,
                                getString(R.string.start_strategy_reminder),
                                "sp_strategy_start_reminder",
                                NoMoreReminderCallback(this)).show()
                        } else {
                            checkBalanceForStart()
                        }

                    }
                }else{
                    // Stopping also needs at least a position or a setting, then a confirmation
                    // before tradeStop.
                    val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                    if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                        showToast(this,resources.getString(R.string.trade_set_tips))
                        return
                    }
                    showAlertDialog(resources.getString(R.string.strategy_stop_tip)) { _, _ ->
                        tradeStop()
                    }
                }



            }

            else -> {
            }
        }
    }

    // Runs callback only when membership is active and the exchange API is bound; otherwise leads the user there
    private fun strategyWizard(completeIntent: Intent?, callback: () -> Unit) {
        // Checks run in a fixed order: expired membership, then membership not valid, then no
        // exchange connection, then no API key for this exchange. Only when all pass does callback
        // run.
        val exchangeConnect = UserInfo.getInstance().isExchangeConnect()
        val userBean: UserBean? = UserInfo.getInstance().userBean
        // An expired member sees ExpiredDialog first, and its action opens RequiredLoadingActivity
        // with completeIntent.
        if (userBean?.isMembershipExpired() == true) {
            ExpiredDialog(this) {
                RequiredLoadingActivity.start(this, completeIntent)
            }.show()
        } else {
            val currentUserBean: UserBean? = UserInfo.getInstance().userBean
            // Only an explicit false stops here. A null user passes this check and reaches the
            // connection check.
            if (currentUserBean?.isMembershipValid() == false) {
                RequiredLoadingActivity.start(this, completeIntent)
            } else if (!exchangeConnect) {
                RequiredLoadingActivity.start(this, completeIntent)
            } else {
                // The API key is looked up for this screen's exchange, so being connected to
                // another exchange is not enough.
                val exchangeApi: APIBean? = ExchangeInfo.getInstance().getExchangeApi(exchange)
                if (exchangeApi?.apiKey.isNullOrEmpty()) {
                    val exchangeStr = AppUtil.getExchangeStr(this, exchange)
                    val message = String.format(getString(R.string.required_api_continue), exchangeStr)
                    NewAlertDialog(
                        this,
                        getString(R.string.action_required),
                        message,
                        getString(R.string.later),
                        getString(R.string.go_connect)
                    ) {
                        // Binding is started with completeIntent so the flow can carry the pending
                        // screen on.
                        ApiBindActivity.start(this, true, completeIntent)
                    }.show()
                } else {
                    // Runs synchronously on the caller's thread once every check passes.
                    callback()
                }
            }
        }
    }

    /**
     * Opens the manual cover dialog and keeps it in coverDialog so live prices reach it.
     */
    private fun showCoverDialog() {
        val currentExchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, symbol)
        coverDialog =
            CoverDialog(this, exchange, symbolsBean, currentExchangeSymbol, object : CoverDialog.Callback {
                override fun callback(type: String, price: String, amount: String, coverDirect: String) {
                    // Cleared before the request so refreshLastPrice stops feeding a closed
                    // dialog.
                    coverDialog = null
                    // A market order is sent with price "0", and any other type sends the entered
                    // price.
                    if (type == "MARKET") {
                        mCover("0", amount, coverDirect)
                    } else {
                        mCover(price, amount, coverDirect)
                    }
                }
            })
        coverDialog?.show()
    }

    /**
     * A null message shows an empty toast.
     */
    private fun toast(text: String?) {
        ToastUtils.getInstance().showToast(this, text ?: "")
    }

    /**
     * Opens the manual sell dialog. direct is the strategy's departLimit, passed from the sell-all
     * path.
     */
    fun showClearanceDialog(direct: Int) {
        val exchangeBean = ExchangeInfo.instance.getExchangeSymbol(exchange, symbol)
        clearanceDialog =
            ClearanceDialog(this@StrategyDetailsActivity, exchange, symbolsBean, exchangeBean, direct,
                object : ClearanceDialog.Callback {
                    override fun callback(
                        type: String,
                        price: String,
                        qty: String,
                        profitFull: String,
                        profitDirect: String
                    ) {
                        clearanceDialog = null
                        // As with cover, MARKET sends price "0" and a limit order sends the
                        // entered price.
                        if (type == "MARKET") {
                            mProfit("0", qty, profitFull, profitDirect)
                        } else {
                            mProfit(price, qty, profitFull, profitDirect)
                        }
                    }
                })
        clearanceDialog?.show()
    }

    /**
     * Before starting, warns when the base asset is the fee asset on binance (BNB) or huobi (HT).
     * addBlock runs only after the user presses the positive button.
     */
    private fun alertFeeSymbol(addBlock: () -> Unit) {
        val exchangeBean = ExchangeInfo.instance.getExchangeSymbol(exchange, symbol)
        val baseAsset = ExchangeInfo.instance.getSymbolBaseAsset(exchangeBean, symbol)
        // The asset is compared ignoring case.
        if (exchange == "binance" && baseAsset.equals("BNB", ignoreCase = true)) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            val exchangeName = getString(R.string.binance)
            val feeSymbol = "BNB"
            val message = String.format(getString(R.string.fee_symbol_tips), feeSymbol, exchangeName, feeSymbol, feeSymbol)
            // The fee asset fills three of the format slots and the exchange name fills one.
            builder.setMessage(message)
                .setPositiveButton(getString(R.string.i_know)) { d, _ ->
                    d?.dismiss()
                    addBlock()
                }.show()
        } else if (exchange == "huobi" && baseAsset.equals("HT", ignoreCase = true)) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            val exchangeName = getString(R.string.huobi)
            val feeSymbol = "HT"
            val message = String.format(getString(R.string.fee_symbol_tips), feeSymbol, exchangeName, feeSymbol, feeSymbol)
            builder.setMessage(message)
                .setPositiveButton(getString(R.string.i_know)) { d, _ ->
                    d?.dismiss()
                    addBlock()
                }.show()
        } else {
            addBlock()
        }
    }

    /**
     * Confirm dialog whose cancel button does nothing. The listener runs only on confirm.
     */
    fun showAlertDialog(message: String, listener: DialogInterface.OnClickListener) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(message)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.confirm), listener).show()
    }

    /**
     * Reloads all server state each time the screen becomes visible, because settings, status and
     * notices can change on other screens.
     */
    override fun onResume() {
        super.onResume()
        // getTradeSet goes on to stgyStatus and tradeStatus, so the trigger prices and layer count
        // are refreshed with the setting.
        getTradeSet()
        symbol()
        // Closes the socket left from before onStop, with 1000, the normal-closure code, so only
        // the new socket feeds priceTrigger.
        mTickerSocket?.close(1000, null)
        startWebSocket()
        // Runs only when refreshNoticeState is set: on first resume and after the notice settings
        // button.
        getNoticeSubscribe()
    }

    /**
     * Picks the ticker socket for the exchange key. An unknown key opens no socket, and
     * mTickerSocket keeps the closed one.
     */
    private fun startWebSocket() {
        when (exchange) {
            "kraken" -> startKrakenWebSocket()
            "coinbasepro" -> startCoinbaseWebSocket()
            "binance" -> startBianWebSocket()
            "huobi" -> startHuobiWebSocket()
            "indodax" -> startIndodaxWebSocket()
        }
    }

    /**
     * Closing here stops price callbacks while the screen is hidden. onResume opens a new socket.
     */
    override fun onStop() {
        mTickerSocket?.close(1000, null)
        super.onStop()
    }

    override fun onDestroy() {
        // Removes the bus subscription and the IM observer registered in init.
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(messageReceiverObserver, false)
        super.onDestroy()
    }

    /**
     * Loads the latest filled BUY order for the symbol to learn when the last cover happened.
     */
    private fun orders() {
        showLoadingDialog()
        HttpManager.getApiService().orders(
            exchange,
            symbol,
            "BUY",
            "FILLED",
            null,
            1,
            0
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<OrderBean>() {
                // coverTime stays unchanged for an empty result or when there is no position.
                override fun onSuccess(t: MutableList<OrderBean>?, total: Int) {
                    // While a position is held, the latest filled buy above layer 0 gives the cover time
                    if (!t.isNullOrEmpty() && !this@StrategyDetailsActivity.symbolsBean?.tradeQty.isNullOrEmpty() && this@StrategyDetailsActivity.symbolsBean!!.tradeQty.toDouble() != 0.0) {
                        // Only the first order is read, as the newest. Layer "0" is the opening
                        // buy and doesn't count as a cover.
                        val bean = t[0]
                        if (bean.layer != "0") coverTime = bean.createdAt
                    }
                }
            })
    }

    /**
     * Loads the layer count and, in sub mode, the extra sub-positions from the "user" object of
     * the status response.
     */
    private fun tradeStatus() {
        showLoadingDialog()
        HttpManager.getApiService().tradeStatus(exchange, symbol)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<JsonObject?>() {
                override fun onSuccess(t: JsonObject?) {
                    val jsonObject = t?.getAsJsonObject("user")
                    val cengshu = jsonObject?.get("cengshu")?.asString

                    // cengshu counts layers including the first buy, so coverNum is one less. For
                    // example, "3" gives 2, while "0", empty or missing give 0.
                    coverNum = if (!cengshu.isNullOrEmpty() && cengshu.toInt() > 0) {
                        cengshu.toInt() - 1
                    } else {
                        0
                    }
                    findViewById<TextView>(R.id.tv_covers).text = coverNum.toString()
                    // refreshCover needs both coverNum and tradeSetBean. Whichever of this call
                    // and getTradeSet finishes second fills the cover rate and back.
                    refreshCover()

                    // In sub mode (1 or 2) with at least 5 covers, the tab is shown and filled.
                    // Otherwise the tab is hidden.
                    if (strategyMode == 1 || strategyMode == 2) {
                        if (coverNum!! >= 5) {
                            findViewById<TabLayout>(R.id.tab_layout)?.visibility = View.VISIBLE
                            val list = arrayListOf<SubPositionBean>()

                            // Sub-positions beyond the fifth are reported as price_N / qty_N
                            for (i in 5..coverNum!!) {
                                // Entry i reads price_(i+1) and qty_(i+1). For example, coverNum 7
                                // gives i = 5, 6, 7 and reads keys _6, _7 and _8, three entries,
                                // and missing keys give null values.
                                val price =
                                    jsonObject?.get("price_${i + 1}")?.asString
                                val value = jsonObject?.get("qty_${i + 1}")?.asString
                                val subPositionBean = SubPositionBean(price, value)
                                list.add(subPositionBean)
                            }

                            // The return leaves the tab visible. Every other path reaches the line
                            // below, which hides it.
                            subPositionAdapter?.setData(list)
                            return
                        }
                    }
                    findViewById<TabLayout>(R.id.tab_layout)?.visibility = View.GONE
                }
            })
    }

    /**
     * 刷新策略
     */
    private fun refreshStrategy() {
        // Picks what the profit and cover trigger rows show. The first rule that applies wins.
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)

        val avgPrice =
            if (symbolsBean?.avgPrice.isNullOrEmpty()) "0" else symbolsBean!!.avgPrice

        // Profit row priority: pullback price with "<", then trigger price with ">", then a value
        // computed from the average price and take-profit rate, then "--".
        if (!profitBackPrice.isNullOrEmpty()) { //止盈回撤
            findViewById<TextView>(R.id.tv_profit_price_title).text =
                resources.getString(R.string.profit_back_price)

            findViewById<TextView>(R.id.tv_profit_price).text =
                "<${OtherUtils.numberFormatLocal(profitBackPrice!!, priceDigits)}"

        } else if (!profitPrice.isNullOrEmpty()) { //止盈主动
            findViewById<TextView>(R.id.tv_profit_price_title).text =
                resources.getString(R.string.profit_trigger_price)

            findViewById<TextView>(R.id.tv_profit_price).text =
                ">${
                    OtherUtils.numberFormatLocal(profitPrice!!, priceDigits, RoundingMode.DOWN)
                }"
        } else if (avgPrice.toDouble() != 0.0 && tradeSetBean != null) {

            findViewById<TextView>(R.id.tv_profit_price_title).text =
                resources.getString(R.string.profit_trigger_price)
            val rate =
                if (tradeSetBean!!.takeProfitRate.isNullOrEmpty()) "0" else tradeSetBean!!.takeProfitRate
            // Computed as avg × rate + avg. For example, avg 100 and rate 0.02 give 102, shown as
            // ">102" in the price digits.
            val price =
                BigDecimal(rate!!)
                    .multiply(BigDecimal(avgPrice))
                    .add(BigDecimal(avgPrice))
                    .toPlainString()
            findViewById<TextView>(R.id.tv_profit_price).text =
                ">${
                    OtherUtils.numberFormatLocal(price, priceDigits, RoundingMode.DOWN)
                }"
        } else {
            findViewById<TextView>(R.id.tv_profit_price_title).text =
                resources.getString(R.string.profit_trigger_price)
            findViewById<TextView>(R.id.tv_profit_price).text =
                "--"
        }

        // The cover row shows the max message once the layer count reaches the number of
        // configured layers. With no setting both values are 0, so the max message is shown.
        val position = coverNum ?: 0
        val coverSize = tradeSetBean?.cover?.size ?: 0

        if (position >= coverSize) {
            findViewById<TextView>(R.id.tv_cover_price_title).text =
                resources.getString(R.string.cover_trigger_price)
            findViewById<TextView>(R.id.tv_cover_price).text =
                resources.getString(R.string.cover_max)
        } else if (!coverBackPrice.isNullOrEmpty()) { //加仓回撤
            findViewById<TextView>(R.id.tv_cover_price_title).text =
                resources.getString(R.string.cover_back_price)
            findViewById<TextView>(R.id.tv_cover_price).text =
                ">${
                    OtherUtils.numberFormatLocal(coverBackPrice!!, priceDigits, RoundingMode.DOWN)
                }"
        } else if (!coverPrice.isNullOrEmpty()) { //加仓主动
            findViewById<TextView>(R.id.tv_cover_price_title).text =
                resources.getString(R.string.cover_trigger_price)

            findViewById<TextView>(R.id.tv_cover_price).text =
                "<${OtherUtils.numberFormatLocal(coverPrice!!, priceDigits)}"
        } else {
            findViewById<TextView>(R.id.tv_cover_price_title).text =
                resources.getString(R.string.cover_trigger_price)
            findViewById<TextView>(R.id.tv_cover_price).text =
                "--"
        }
    }

    /**
     * Shows the rate and pullback of the next cover layer, the one at index coverNum.
     */
    private fun refreshCover() {
        // Waits until both getTradeSet and tradeStatus have delivered.
        if (tradeSetBean == null || coverNum == null) {
            return
        }

        // A missing layer list or a count past its end shows "0". For example, coverNum 2 with 5
        // layers reads layer index 2.
        val rate = if (tradeSetBean!!.cover.isNullOrEmpty()) "0"
        else if (coverNum!! < tradeSetBean!!.cover!!.size) tradeSetBean!!.cover!![coverNum!!].rate
        else "0"

        val back = if (tradeSetBean!!.cover.isNullOrEmpty()) "0"
        else if (coverNum!! < tradeSetBean!!.cover!!.size) tradeSetBean!!.cover!![coverNum!!].back
        else "0"

        findViewById<TextView>(R.id.tv_cover_rate).text =
            OtherUtils.percentNumberFormatLocal(rate)

        findViewById<TextView>(R.id.tv_cover_back).text =
            OtherUtils.percentNumberFormatLocal(back)
    }

    /**
     * Draws the strategy settings: loop style, first amount, layer count, take-profit values and
     * mode. It also sets strategyMode from departLimit and settleMode.
     */
    private fun refreshTraderSet() {
        tradeSetBean ?: return
        // loop 1 shows the loop style and icon, and any other value shows one-shot.
        if (tradeSetBean!!.loop == 1) {
            findViewById<TextView>(R.id.tv_loop).text = getString(R.string.strategy_one)
            findViewById<TextView>(R.id.tv_loop_text).text = getString(R.string.strategy_loop)
            findViewById<ImageView>(R.id.iv_loop_icon).setImageResource(R.drawable.ic_strategy_cycle_batch)
            findViewById<TextView>(R.id.tv_loop).setTextColor(ContextCompat.getColor(mContext, R.color.color_FFB100))
            findViewById<TextView>(R.id.tv_loop).setBackgroundResource(R.drawable.bg_corner_2_26ffb100_shape)
        } else {
            findViewById<TextView>(R.id.tv_loop).text = getString(R.string.strategy_loop)
            findViewById<TextView>(R.id.tv_loop_text).text = getString(R.string.strategy_one)
            findViewById<ImageView>(R.id.iv_loop_icon).setImageResource(R.drawable.ic_strategy)
            findViewById<TextView>(R.id.tv_loop).setTextColor(ContextCompat.getColor(mContext, R.color.color_336FEB))
            findViewById<TextView>(R.id.tv_loop).setBackgroundResource(R.drawable.bg_corner_2_19336feb_shape)
        }

        val digits = ExchangeInfo.instance.getPriceDigits(exchange, symbol)
        val firstAmount = if (tradeSetBean!!.firstAmount.isNullOrEmpty()) "0" else BigDecimal(tradeSetBean!!.firstAmount).toPlainString()
        // With openDouble "1" the shown first amount is halved, cut to the price digits. For
        // example, 20 with 2 digits shows 10.00.
        if (tradeSetBean!!.ext?.openDouble == "1") {
            findViewById<TextView>(R.id.tv_first_amount).text = OtherUtils.numberFormatLocalMax(BigDecimal(firstAmount).divide(BigDecimal("2"), digits, RoundingMode.DOWN).toPlainString(), digits)
        } else {
            findViewById<TextView>(R.id.tv_first_amount).text = OtherUtils.numberFormatLocalMax(firstAmount!!, digits, RoundingMode.DOWN)
        }
        // The order maximum is the number of configured cover layers.
        findViewById<TextView>(R.id.tv_order_max).text = tradeSetBean!!.cover?.size?.toString() ?: "0"
        findViewById<TextView>(R.id.tv_take_profit_rate).text = OtherUtils.percentNumberFormatLocal(tradeSetBean!!.takeProfitRate)
        findViewById<TextView>(R.id.tv_take_profit_back).text = OtherUtils.percentNumberFormatLocal(tradeSetBean!!.takeProfitBack)
        // Both are refreshed here because the take-profit rate and layer list feed the trigger and
        // cover rows.
        refreshCover()
        refreshStrategy()
        findViewById<TextView>(R.id.tv_mode).visibility = View.VISIBLE
        // departLimit above 4 means sub mode: 2 with settleMode "real", otherwise 1. Anything else
        // is full mode 0, the same values departLimit() sends (5 or 0).
        strategyMode = if ((tradeSetBean!!.departLimit ?: 0) > 4 && tradeSetBean!!.settleMode == "real") {
            2
        } else if ((tradeSetBean!!.departLimit ?: 0) > 4) {
            1
        } else {
            0
        }
        if (strategyMode == 1 || strategyMode == 2) {
            findViewById<ImageView>(R.id.iv_order_type).setImageResource(R.drawable.ic_depart)
            findViewById<TextView>(R.id.tv_mode).text = getString(R.string.sub_mode)
        } else {
            findViewById<ImageView>(R.id.iv_order_type).setImageResource(R.drawable.ic_full)
            findViewById<TextView>(R.id.tv_mode).text = getString(R.string.full_mode)
        }
    }

    /**
     * Loads the strategy setting for the symbol, redraws it, then starts the status and layer
     * requests that depend on it.
     */
    internal fun getTradeSet() {
        showLoadingDialog()
        HttpManager.apiService.getTradeSet(exchange, symbol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }.subscribe(object : ResponseObserver<List<TradeSetBean>>() {
                    override fun onSuccess(t: List<TradeSetBean>?) {
                        // An empty list leaves the previous tradeSetBean in place, and it is
                        // redrawn unchanged.
                        if (!t.isNullOrEmpty()) {
                            tradeSetBean = t[0]
                            val digits = ExchangeInfo.instance.getPriceDigits(exchange, symbol)
                            // A zero or empty start price leaves the label blank.
                            if (!tradeSetBean!!.firstPrice.isNullOrEmpty() && tradeSetBean!!.firstPrice!!.toDouble() != 0.0) {
                                findViewById<TextView>(R.id.tv_start_price).text =
                                        OtherUtils.numberFormatLocal(tradeSetBean!!.firstPrice!!, digits, RoundingMode.DOWN)
                            } else {
                                findViewById<TextView>(R.id.tv_start_price).text = ""
                            }
                        }
                        refreshTraderSet()
                        // A fresh setting resets the stgyStatus budget, so the call below is the
                        // first of the two reads allowed.
                        refreshStrategyCount = 0
                        stgyStatus()
                        tradeStatus()
                    }
                })
    }

    /**
     * Saves a full setting request, then reloads it through getTradeSet so the screen shows what
     * the server stored.
     */
    private fun tradeSet(tradeSetRequest: TradeSetRequest) {
        showLoadingDialog()
        HttpManager.apiService.tradeSet(tradeSetRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }.subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        getTradeSet()
                    }
                })
    }

    /**
     * Switches between full and sub mode on the server, then updates the mode views locally
     * without reloading the setting.
     */
    private fun departLimit(mode: Int) {
        showLoadingDialog()
        // The mode button is disabled until the request finishes either way, so a second change
        // can't be sent while one is pending.
        findViewById<LinearLayout>(R.id.ll_order_type).isEnabled = false
        // Modes 1 and 2 send departLimit 5 and mode 2 adds settleMode "real". refreshTraderSet
        // maps these back to the same mode.
        val departLimit = if (mode == 1 || mode == 2) 5 else 0
        val settleMode = if (mode == 2) "real" else ""
        val json = JsonObject()
        json.addProperty("exchange", exchange)
        json.addProperty("symbol", symbol)
        json.addProperty("departLimit", departLimit)
        json.addProperty("settleMode", settleMode)
        HttpManager.apiService.departLimit(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                    findViewById<LinearLayout>(R.id.ll_order_type).isEnabled = true
                }.subscribe(object : DefaultObserver<JsonObject>() {
                    // Only departLimit is written back to the cached setting. settleMode stays as
                    // loaded until the next getTradeSet.
                    override fun onSuccess(t: JsonObject) {
                        tradeSetBean?.departLimit = departLimit
                        findViewById<TextView>(R.id.tv_mode).visibility = View.VISIBLE
                        strategyMode = mode
                        if (strategyMode == 1 || strategyMode == 2) {
                            findViewById<ImageView>(R.id.iv_order_type).setImageResource(R.drawable.ic_depart)
                            findViewById<TextView>(R.id.tv_mode).text = getString(R.string.sub_mode)
                            // Uses the same threshold of 5 covers as tradeStatus for showing the
                            // sub-position tab.
                            if ((coverNum ?: 0) >= 5) {
                                findViewById<TabLayout>(R.id.tab_layout).visibility = View.VISIBLE
                            } else {
                                findViewById<TabLayout>(R.id.tab_layout).visibility = View.GONE
                            }
                        } else {
                            findViewById<ImageView>(R.id.iv_order_type).setImageResource(R.drawable.ic_full)
                            findViewById<TextView>(R.id.tv_mode).text = getString(R.string.full_mode)
                            findViewById<TabLayout>(R.id.tab_layout).visibility = View.GONE
                        }
                    }
                })
    }

    /**
     * Sends a manual profit (sell) order. Price "0" means market on the dialog path, and all zeros
     * clear it.
     */
    private fun mProfit(price: String, qty: String, profitFull: String, profitDirect: String) {
        showLoadingDialog()
        val json = JsonObject()
        json.addProperty("exchange", exchange)
        json.addProperty("symbol", symbol)
        json.addProperty("profitPrice", price)
        json.addProperty("qty", qty)
        json.addProperty("profitFull", profitFull)
        json.addProperty("profitDirect", profitDirect)
        // The cover button, not a sell button, is disabled while this request is pending.
        findViewById<LinearLayout>(R.id.ll_cover_up).isEnabled = false
        HttpManager.apiService.mProfit(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    findViewById<LinearLayout>(R.id.ll_cover_up).isEnabled = true
                    dismissLoadingDialog()
                }.subscribe(object : DefaultObserver<JsonObject>() {
                    // Values are stored only after the server accepts them, so refreshSellPrice
                    // shows what was stored.
                    override fun onSuccess(t: JsonObject) {
                        mProfitPrice = price
                        mProfitQty = qty
                        mProfitDirect = profitDirect
                        refreshSellPrice()
                    }

                    override fun onError(e: Throwable) {
                        // A MIN_NOTIONAL rejection shows the symbol's minimum order value, without
                        // trailing zeros, in the quote asset. Other errors use the default
                        // handling.
                        if (e is ApiException && e.msg == "Filter failure: MIN_NOTIONAL") {
                            val coinA = ExchangeInfo.instance.getSymbolQuoteAsset(exchangeSymbol, symbol)
                            showToast(String.format(resources.getString(R.string.min_amount_tips), OtherUtils.stripTrailingZeros(exchangeSymbol?.minNotional
                                    ?: "0"), coinA))
                        } else {
                            super.onError(e)
                        }
                    }
                })
    }

    /**
     * Sends a manual cover (buy) order. Price "0" means market, and all zeros clear a pending one.
     */
    private fun mCover(coverPrice: String?, coverAmount: String?, coverDirect: String?) {
        showLoadingDialog()
        val mBody = JsonObject()
        mBody.addProperty("exchange", exchange)
        mBody.addProperty("symbol", symbol)
        mBody.addProperty("coverPrice", coverPrice)
        mBody.addProperty("coverAmount", coverAmount)
        mBody.addProperty("coverDirect", coverDirect)
        // Disabled while pending so a second cover can't be sent on a double tap that got past the
        // fast-click check.
        findViewById<LinearLayout>(R.id.ll_cover_up).isEnabled = false
        HttpManager.getApiService().mCover(mBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<JsonObject>())
            .doFinally {
                findViewById<LinearLayout>(R.id.ll_cover_up).isEnabled = true
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    mCoverPrice = coverPrice
                    mCoverAmount = coverAmount
                    mCoverDirect = coverDirect
                    refreshBuyPrice()
                }
            })
    }

    /**
     * Starts the strategy with the saved start price, 0.0 when none is set.
     */
    fun tradeStart() {
        showLoadingDialog()
        val mBody = JsonObject()
        mBody.addProperty("exchange", exchange)
        mBody.addProperty("symbol", symbol)
        mBody.addProperty(
            "firstPrice", if (tradeSetBean?.firstPrice.isNullOrEmpty()) 0.0
            else tradeSetBean?.firstPrice!!.toDouble()
        )
        HttpManager.getApiService().tradeStart(mBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<JsonObject>())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The bean and button are updated at once on success. TradeStartRefreshAction
                    // runs after 1000 ms with this activity.
                    symbolsBean?.setStatus = "start"
                    findViewById<TextView>(R.id.tv_status).text = resources.getString(R.string.pause)
                    findViewById<TextView>(R.id.tv_status).setBackgroundColor(
                        ContextCompat.getColor(
                            this@StrategyDetailsActivity,
                            R.color.color_F0636C
                        )
                    )
                    val timer = RxTimer()
                    timer.timer(1000, TradeStartRefreshAction(this@StrategyDetailsActivity))
                }
            })
    }

    /**
     * Posts the symbol-list refresh event for the current exchange. An unknown exchange posts
     * nothing.
     */
    fun postRefreshSymbolList () {
        when(exchange) {
            "huobi" -> {
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_HUOBI_SYMBOL))
            }
            "coinbasepro" -> {
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_COINBASE_SYMBOL))
            }
            "binance" -> {
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_BIAN_SYMBOL))
            }
            "indodax" -> {
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_INDODAX_SYMBOL))
            }
            "kraken" -> {
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_KRAKEN_SYMBOL))
            }
        }
    }

    /**
     * Stops the strategy for this symbol.
     */
    private fun tradeStop() {
        showLoadingDialog()
        val mBody = JsonObject()
        mBody.addProperty("exchange", exchange)
        mBody.addProperty("symbol", symbol)
        HttpManager.getApiService().tradeStop(mBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<JsonObject>())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // setStatus "stop" makes the status button offer start again.
                    // TradeStopRefreshAction runs after 1000 ms.
                    symbolsBean?.setStatus = "stop"
                    findViewById<TextView>(R.id.tv_status).text = resources.getString(R.string.start)
                    findViewById<TextView>(R.id.tv_status).setBackgroundColor(
                        ContextCompat.getColor(
                            this@StrategyDetailsActivity,
                            R.color.color_0051BE
                        )
                    )
                    val timer = RxTimer()
                    timer.timer(1000, TradeStopRefreshAction(this@StrategyDetailsActivity))
                }
            })
    }

    /**
     * Reloads this symbol's position and status. The request is filtered by symbol and the result
     * is still scanned for an exact match.
     */
    fun symbol() {
        showLoadingDialog()
        HttpManager.getApiService()
            .symbols(exchange, symbol, "all", true, "all")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(t: List<SymbolsBean>?, total: Int) {
                    t?.let {
                        for (bean: SymbolsBean in it) {
                            // The match is case sensitive. With no match symbolsBean is left
                            // unchanged.
                            if (bean.symbol == symbol) {
                                symbolsBean = bean
                                refreshSymbols()
                                break
                            }
                        }
                    }
                }
            })
    }

    /**
     * Reads the strategy's trigger prices, manual orders and status, then redraws the trigger
     * panel and re-arms or disarms the price watch.
     */
    private fun stgyStatus() {
        // Refused once the budget from refreshStrategyMax is used, which keeps repeated price
        // crossings from sending endless requests until getTradeSet or coverStatus resets it.
        if (refreshStrategyCount > refreshStrategyMax) {
            return
        }
        refreshStrategyCount++

        showLoadingDialog()
        HttpManager.getApiService()
            .stgyStatus(exchange, symbol)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<StrategyBean?>() {
                override fun onSuccess(t: StrategyBean?) {
                    // Empty or zero prices become null, so refreshStrategy falls through to its
                    // next rule and priceTrigger treats them as "0" and doesn't fire.
                    profitPrice =
                        if (t?.profitPrice.isNullOrEmpty() || t!!.profitPrice!!.toDouble() == 0.0) null else t.profitPrice
                    profitBackPrice =
                        if (t?.profitBackPrice.isNullOrEmpty() || t!!.profitBackPrice!!.toDouble() == 0.0) null else t.profitBackPrice
                    coverPrice =
                        if (t?.coverPrice.isNullOrEmpty() || t!!.coverPrice!!.toDouble() == 0.0) null else t.coverPrice
                    coverBackPrice =
                        if (t?.coverBackPrice.isNullOrEmpty() || t!!.coverBackPrice!!.toDouble() == 0.0) null else t.coverBackPrice

                    // refreshCoverStatus writes a default status text. The block below overwrites
                    // it with the server status when the panel is shown, so the order matters.
                    coverStatus = t?.config?.coverStatus
                    refreshCoverStatus()

                    // Manual order values come from the config object and may be null, which hides
                    // the buy and sell rows.
                    mCoverPrice = t?.config?.mCoverPrice
                    mCoverAmount = t?.config?.mCoverAmount
                    mCoverDirect = t?.config?.mCoverDirect
                    refreshBuyPrice()
                    mProfitPrice = t?.config?.mProfitPrice
                    mProfitQty = t?.config?.mProfitQty
                    mProfitDirect = t?.config?.mProfitDirect
                    refreshSellPrice()

                    // The trigger panel is shown only for a running strategy with a non-zero
                    // average price.
                    if (symbolsBean?.setStatus == "start" && !symbolsBean?.avgPrice.isNullOrEmpty() && symbolsBean!!.avgPrice!!.toDouble() != 0.0) {
                        findViewById<LinearLayout>(R.id.ll_trigger).visibility = View.VISIBLE
                        // The status is compared in lower case, and any unknown value shows "--".
                        findViewById<TextView>(R.id.tv_status_text).text = when (t?.status?.lowercase(Locale.getDefault())) {
                            "start" -> resources.getString(R.string.strategy_start)
                            "profitwatching" -> resources.getString(R.string.profitwatching)
                            "coverstop" -> resources.getString(R.string.close_call)
                            "nottrigger" -> resources.getString(R.string.nottrigger)
                            "finish" -> resources.getString(R.string.finish_complete)
                            "fail" -> resources.getString(R.string.fail_stop)
                            "coverwatching" -> resources.getString(R.string.coverwatching)
                            else -> "--"
                        }

                        refreshStrategy()

                        // Only "nottrigger" arms both watches. When the panel is hidden the flags
                        // keep their previous values.
                        if (t?.status?.lowercase(Locale.getDefault()) == "nottrigger") {
                            checkProfitTrigger = true
                            checkCoverTrigger = true
                        } else {
                            checkProfitTrigger = false
                            checkCoverTrigger = false
                        }
                    } else {
                        findViewById<LinearLayout>(R.id.ll_trigger).visibility = View.GONE
                    }
                }
            })
    }

    //策略状态更新
    private fun refreshCoverStatus() {
        // "stop" shows the option to turn manual adjustment on and hides the cover trigger row.
        // Any other value, null included, shows it as on.
        if (coverStatus == "stop") {
            findViewById<ImageView>(R.id.iv_call_icon).setImageResource(R.drawable.ic_open_call)
            findViewById<TextView>(R.id.tv_call_text).text = resources.getString(R.string.open_call)
            findViewById<LinearLayout>(R.id.ll_trigger_cover).visibility = View.GONE
            findViewById<TextView>(R.id.tv_status_text).text = resources.getString(R.string.close_call)
        } else {
            findViewById<ImageView>(R.id.iv_call_icon).setImageResource(R.drawable.ic_close_call)
            findViewById<TextView>(R.id.tv_call_text).text = resources.getString(R.string.close_call)
            findViewById<LinearLayout>(R.id.ll_trigger_cover).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_status_text).text = resources.getString(R.string.nottrigger)
        }
    }

    //买入价更新
    private fun refreshBuyPrice() {
        // Fills the pending manual buy row, or hides it when there is no position or no non-zero
        // price and amount.
        var tradeQty: String = symbolsBean?.tradeQty ?: ""
        if (tradeQty.isNullOrEmpty()) {
            tradeQty = "0"
        }
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)
        // Any of these conditions hides the row, so all-zero values from tv_cancel_buy clear it.
        if (tradeQty.toDouble() == 0.0 || mCoverPrice.isNullOrEmpty() || mCoverPrice!!.toDouble() == 0.0 ||
            mCoverAmount.isNullOrEmpty() ||
            mCoverAmount!!.toDouble() == 0.0
        ) {
            findViewById<LinearLayout>(R.id.ll_buy).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_buy).visibility = View.VISIBLE
            // A null direction shows the plain price.
            if (!mCoverDirect.isNullOrEmpty()) {
                if (mCoverDirect!!.toDouble() == 0.0) {
                    //0小于等于
                    findViewById<TextView>(R.id.tv_buy_price).text =
                        "≤" + OtherUtils.numberFormatLocalMax(
                            mCoverPrice,
                            priceDigits,
                            RoundingMode.DOWN
                        )
                } else if (mCoverDirect!!.toDouble() == 1.0) {
                    //1，大于等于
                    findViewById<TextView>(R.id.tv_buy_price).text =
                        "≥" + OtherUtils.numberFormatLocalMax(
                            mCoverPrice,
                            priceDigits,
                            RoundingMode.DOWN
                        )
                } else {
                    //等于
                    findViewById<TextView>(R.id.tv_buy_price).text =
                        OtherUtils.numberFormatLocalMax(
                            mCoverPrice,
                            priceDigits,
                            RoundingMode.DOWN
                        )
                }
            } else {
                //等于
                findViewById<TextView>(R.id.tv_buy_price).text =
                    OtherUtils.numberFormatLocalMax(
                        mCoverPrice,
                        priceDigits,
                        RoundingMode.DOWN
                    )
            }
            // The amount is formatted with price digits rather than quantity digits, because it is
            // a quote-asset amount.
            findViewById<TextView>(R.id.tv_buy_amount).text =
                OtherUtils.numberFormatLocalMax(
                    mCoverAmount,
                    priceDigits,
                    RoundingMode.DOWN
                )
        }
    }

    //止盈卖出价更新
    private fun refreshSellPrice() {
        // Same rules as refreshBuyPrice for the pending sell. The direction signs are the other
        // way round: 0 shows "≥" and 1 shows "≤".
        var tradeQty: String = symbolsBean?.tradeQty ?: ""
        if (tradeQty.isNullOrEmpty()) {
            tradeQty = "0"
        }
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)
        val quantityDigits = ExchangeInfo.getInstance().getQuantityDigits(exchange, symbol)

        // All-zero values from tv_cancel_sell hide the row here.
        if (tradeQty.toDouble() == 0.0 || mProfitPrice.isNullOrEmpty() || mProfitPrice!!.toDouble() == 0.0 ||
            mProfitQty.isNullOrEmpty() ||
            mProfitQty!!.toDouble() == 0.0
        ) {
            findViewById<LinearLayout>(R.id.ll_sell).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_sell).visibility = View.VISIBLE
            if (!mProfitDirect.isNullOrEmpty()) {
                if (mProfitDirect!!.toDouble() == 0.0) {
                    //0 大于
                    findViewById<TextView>(R.id.tv_sell_price).text =
                        "≥" + OtherUtils.numberFormatLocalMax(
                            mProfitPrice,
                            priceDigits,
                            RoundingMode.DOWN
                        )

                } else if (mProfitDirect!!.toDouble() == 1.0) {
                    //1，小于
                    findViewById<TextView>(R.id.tv_sell_price).text =
                        "≤" + OtherUtils.numberFormatLocalMax(
                            mProfitPrice,
                            priceDigits,
                            RoundingMode.DOWN
                        )
                } else {
                    //等于
                    findViewById<TextView>(R.id.tv_sell_price).text =
                        OtherUtils.numberFormatLocalMax(
                            mProfitPrice,
                            priceDigits,
                            RoundingMode.DOWN
                        )
                }
            } else {
                //等于
                findViewById<TextView>(R.id.tv_sell_price).text =
                    OtherUtils.numberFormatLocalMax(
                        mProfitPrice,
                        priceDigits,
                        RoundingMode.DOWN
                    )
            }
            // The sell quantity uses the symbol's quantity digits.
            findViewById<TextView>(R.id.tv_sell_qty).text =
                OtherUtils.numberFormatLocalMax(
                    mProfitQty,
                    quantityDigits,
                    RoundingMode.DOWN
                )
        }

    }

    //币安价格实时变动
    private fun startBianWebSocket() {
        // Subscribes to the symbol's lower-cased miniTicker stream. Every message updates the
        // shared market cache and only this symbol's messages reach priceTrigger.
        mTickerSocket = WebSocketClient.getInstance().client
            .newWebSocket(
                Request.Builder()
                    .url(BinanceHttpManager.wsUrl + "/stream?streams=${symbol?.lowercase(Locale.getDefault())}@miniTicker")
                    .build(),
                object : WebSocketHandler() {
                    // Runs on the socket's thread. Only the trigger check is moved to the UI
                    // thread.
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        text.log("ws_binance_detail")

                        // Messages that aren't valid JSON become null and are dropped.
                        val jsonObject: JSONObject? = try {
                            JSONObject(text)
                        } catch (e: Exception) {
                            null
                        }
                        if (jsonObject?.optString("stream")?.endsWith("@miniTicker") == true) {
                            val dataString =
                                jsonObject?.optJSONObject("data")?.toString() ?: "{}"
                            val bianTicker =
                                Gson().fromJson<BianTicker>(dataString, BianTicker::class.java)
                            // Updates the cache for every ticker, not only this symbol's, so other
                            // screens reading ExchangeInfo see it too.
                            ExchangeInfo.getInstance().updateBianMarket(bianTicker)
                            // The symbol is compared ignoring case because the stream uses the
                            // lower-case form.
                            if (bianTicker?.s.equals(symbol, true)) {
                                val lastPrice = bianTicker?.c ?: "0"
                                runOnUiThread {
                                    priceTrigger(lastPrice)
                                }
                            }
                        }
                    }
                }
            )
    }

    //价格触发判断
    private fun priceTrigger(lastPrice: String) {
        // Fires a delayed status refresh when the live price crosses an armed profit or cover
        // trigger. Each watch disarms itself so one crossing gives one refresh.
        var profitPrice = profitPrice ?: "0"
        var triggered = false
        // Profit fires when the price reaches the trigger or goes above it. For example, trigger
        // 102 with last price 102.5 fires, while 101.9 does not.
        if (checkProfitTrigger && lastPrice.toDouble() != 0.0 && profitPrice.toDouble() != 0.0 &&
            lastPrice.toDouble() >= profitPrice.toDouble()
        ) {
            checkProfitTrigger = false
            triggered = true
        }

        // Cover fires only while layers remain (coverNum < layer count) and the price is at or
        // below the cover trigger. For example, 3 of 5 layers with trigger 95 and price 94.8
        // fires.
        val coverCount = tradeSetBean?.cover?.size ?: 0
        var coverPrice = coverPrice ?: "0"
        if (checkCoverTrigger && (coverNum ?: 0) < coverCount && lastPrice.toDouble() != 0.0 &&
            coverPrice.toDouble() != 0.0 && lastPrice.toDouble() <= coverPrice.toDouble()
        ) {
            checkCoverTrigger = false
            triggered = true
        }

        // The 2000 ms wait gives the server time to act on the crossing. The stgyStatus call is
        // still subject to the refresh budget.
        if (triggered) {
            //建仓（交易）触发判断延时刷新，等待事件完成
            RxTimer().timer(2000, object : RxTimer.RxAction {
                override fun action(number: Long) {
                    stgyStatus()
                }
            })
        }
    }

    /**
     * Turns manual adjustment on or off on the server, then redraws and re-reads the status with a
     * fresh budget.
     */
    private fun coverStatus(status: String) {
        showLoadingDialog()
        var body = JsonObject()
        body.addProperty("exchange", exchange)
        body.addProperty("symbol", symbol)
        body.addProperty("coverStatus", status)
        HttpManager.apiService.coverStatus(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    coverStatus = status
                    refreshCoverStatus()
                    // The budget is reset because the server status changes with this switch.
                    refreshStrategyCount = 0
                    stgyStatus()
                }
            })


    }

    //价格通知订阅状态
    private fun getNoticeSubscribe() {
        // Queries price-notice subscriptions only while refreshNoticeState is set, and clears the
        // flag whether the call succeeds or fails.
        if (!refreshNoticeState) return
        HttpManager.apiService.getPriceSubscribe(exchange, symbol)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                refreshNoticeState = false
            }
            .subscribe(object : ResponseListObserver3<PriceSubscribeBean>() {
                override fun onSuccess(t: List<PriceSubscribeBean>?, total: Int) {
                    // The bell shows as on when any subscription is a price line, or a "stare" one
                    // with at least one of rapidClose, wideChangeClose or lowHigh48hClose false.
                    val clickState = t?.any {
                        it.type == "priceLine" || (it.type == "stare" && (!it.config.rapidClose || !it.config.wideChangeClose || !it.config.lowHigh48hClose))
                    } ?: false
                    if (clickState) {
                        findViewById<ImageView>(R.id.iv_notice_set).setImageResource(R.drawable.ic_notice_open)
                    } else {
                        findViewById<ImageView>(R.id.iv_notice_set).setImageResource(R.drawable.ic_notice_close)
                    }
                }
            })
    }

    // Ticker WebSocket subscriptions for the Huobi, Coinbase, Indodax and Kraken exchanges.
    private fun startHuobiWebSocket() {
        // Subscribes to the symbol's detail channel once the socket opens.
        mTickerSocket = WebSocketClient.getInstance().getClient()
            .newWebSocket(Request.Builder().url(HuobiHttpManager.wsMarketUrl).build(), object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    // The symbol is lower-cased for the channel name.
                    webSocket.send("{\"sub\":\"market.${symbol?.toLowerCase()}.detail\"}")
                }

                // Frames arrive as bytes and HuobiUtil.getWsMessage turns them into text. A null
                // result drops the frame.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    val text = HuobiUtil.getWsMessage(bytes) ?: return
                    text.log("ws_huobi_detail")
                    val json = try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                    // A ping gets a pong echoing the same value, and the message is not processed
                    // further.
                    if (json?.has("ping") == true) {
                        webSocket.send("{\"pong\": ${json.optString("ping")}}")
                        return
                    }
                    json ?: return

                    val channel = json.optString("ch")
                    if (channel?.toLowerCase()?.endsWith(".detail") == true) {
                        // The channel has three dot-separated parts, so "market.<symbol>.detail"
                        // gives the symbol at index 1. Other shapes are ignored.
                        val arr = channel.split(".")
                        if (arr.size == 3) {
                            val symbol = arr[1]
                            val detailJson = json.optJSONObject("tick")?.toString() ?: "{}"
                            val ticker = Gson().fromJson(detailJson, HuobiTicker::class.java)
                            ticker?.symbol = symbol
                            ExchangeInfo.getInstance().updateHuobiMarket(ticker)

                            if (ticker?.symbol.equals(symbol, true)) {
                                val lastPrice = ticker?.close ?: "0"
                                runOnUiThread { priceTrigger(lastPrice) }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Subscribes to the ticker channel for this symbol's product id.
     */
    private fun startCoinbaseWebSocket() {
        mTickerSocket = WebSocketClient.getInstance().getClient()
            .newWebSocket(Request.Builder().url(CoinbaseHttpManager.wsMarketUrl).build(), object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    // Builds {"type":"subscribe","channels":["ticker"],"product_ids":[…]}.
                    val json = JsonObject()
                    json.addProperty("type", "subscribe")
                    val channels = JsonArray()
                    channels.add("ticker")
                    json.add("channels", channels)
                    val productIds = JsonArray()
                    val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol("coinbasepro", symbol)
                    // The product id is BASE-QUOTE in upper case, or comes from
                    // getCoinbaseProductId when no exchange symbol is known. An empty id leaves
                    // product_ids empty.
                    val productId = if (exchangeSymbol != null) {
                        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, symbol)
                        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, symbol)
                        "${baseAsset.toUpperCase()}-${quoteAsset.toUpperCase()}"
                    } else {
                        ExchangeInfo.getInstance().getCoinbaseProductId(symbol)
                    }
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

                    // Only messages of type "ticker" are handled, and the full text is parsed into
                    // CoinbaseTicker fields.
                    if (json?.optString("type") == "ticker") {
                        val wsTicker = Gson().fromJson(text, CoinbaseWsTicker::class.java)
                        wsTicker?.let {
                            // Maps the product id back to the app's symbol key before caching.
                            val symbol = ExchangeInfo.getInstance().getCoinbaseSymbol(it.product_id)
                            val ticker = CoinbaseTicker(it.high_24h, it.price, it.low_24h, it.open_24h, it.volume_24h, it.volume_30d, symbol)
                            ExchangeInfo.getInstance().updateCoinbaseMarket(ticker)

                            // No symbol check is made here. Only this symbol's product was
                            // requested when the socket opened.
                            runOnUiThread { priceTrigger(it.price) }
                        }
                    }
                }
            })
    }

    /**
     * Connects in two steps: a token message with id 1, then two channel subscriptions once the
     * server replies to id 1.
     */
    private fun startIndodaxWebSocket() {
        mTickerSocket = WebSocketClient.getInstance().getClient()
            .newWebSocket(Request.Builder().url(IndodaxHttpManager.wsMarketUrl).build(), object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    val json = JsonObject()
                    val params = JsonObject()
                    // The auth token constant from IndodaxHttpManager is sent as a param.
                    params.addProperty("token", IndodaxHttpManager.AUTH_TOKEN)
                    json.add("params", params)
                    json.addProperty("id", 1)

                    webSocket.send(json.toString())
                }

                // The same handler handles the token reply and the channel data.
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
                        json3.addProperty("id", 2)
                        val params2 = JsonObject()
                        params2.addProperty("channel", "chart:tick-${symbol?.toLowerCase()}")
                        json3.add("params", params2)

                        webSocket.send(json3.toString())
                    }

                    // Data messages carry result.channel. The token reply has no such channel and
                    // falls through both branches.
                    val message = json?.optJSONObject("result")
                    val channel = message?.optString("channel")

                    // The 24h summary only updates cached averages and never calls priceTrigger.
                    if (channel == "market:summary-24h") {
                        val summary = message!!.optJSONObject("data")
                        val priceList = summary?.optJSONArray("data")
                        priceList?.run {
                            if (length() > 0) {
                                for (index in 0 until length()) {
                                    // Each row is parsed with fastjson into a string list. Index 0
                                    // is used as the symbol and index 5 as the average, and short
                                    // rows give null.
                                    val data: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(get(index).toString(), Price24hListType().type)
                                    val symbol = if (data.size > 0) data[0] else null
                                    val average = if (data.size > 5) data[5] else null
                                    if (!symbol.isNullOrEmpty()) {
                                        ExchangeInfo.getInstance().updateIndodaxPrice24h(IndodaxWsTicker(symbol, null, average))
                                    }
                                }
                            }
                        }
                    } else if (channel?.startsWith("chart:tick-") == true) {
                        // The symbol is what follows "chart:tick-". Only the first row is read.
                        val symbol = channel.replace("chart:tick-", "")
                        val ticker = message!!.optJSONObject("data")
                        val tickerList = ticker?.optJSONArray("data")
                        tickerList?.run {
                            if (length() > 0) {
                                // Index 2 of the row is used as the last price, and a row with
                                // fewer than 3 entries gives null and no trigger check.
                                val data: ArrayList<String> = com.alibaba.fastjson.JSONObject.parseObject(get(0).toString(), WsTickerListType().type)
                                val lastPrice = if (data.size > 2) data[2] else null
                                ExchangeInfo.getInstance().updateIndodaxMarket(IndodaxWsTicker(symbol, lastPrice))

                                if (!lastPrice.isNullOrEmpty()) {
                                    runOnUiThread { priceTrigger(lastPrice) }
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Subscribes to the ticker for this symbol's wsname pair. With no exchange symbol the pair
     * list stays empty.
     */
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
                        pair.add(exchangeSymbol.wsname)
                    }
                    json.add("pair", pair)

                    webSocket.send(json.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages for which KrakenUtil.isJsonObject is true are skipped. Ticker data
                    // is handled as a JSON array.
                    if (KrakenUtil.isJsonObject(text)) return

                    text.log("ws_kraken_detail")
                    try {
                        val jsonArray = JSONArray(text)
                        // Index 2 is the channel name, index 3 the pair and index 1 the ticker
                        // object.
                        if (jsonArray[2] == "ticker") {
                            val containerName = jsonArray[3].toString()
                            // The pair is split on "/", and the alt names of both sides are joined
                            // into the app's symbol key.
                            val mainCurrency = containerName.split("/")[0]
                            val exchangeCurrency = containerName.split("/")[1]
                            val symbol = KrakenUtil.getWsAssetAltName(mainCurrency) + KrakenUtil.getWsAssetAltName(exchangeCurrency)
                            val detailJson = jsonArray.getJSONObject(1).toString()
                            val ticker = Gson().fromJson(detailJson, KrakenWsTicker::class.java)
                            ticker?.symbol = symbol
                            ExchangeInfo.getInstance().updateKrakenMarket(ticker)
                            // The last price is the first element of the ticker's c array. A
                            // missing value skips the trigger check.
                            val lastPrice = ticker?.c?.firstOrNull()
                            if (!lastPrice.isNullOrEmpty()) {
                                runOnUiThread { priceTrigger(lastPrice) }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Opens the mode picker and checks the requested change against the current layers and pending
     * orders before calling departLimit.
     */
    private fun showStrategyModeDialog() {
        val dialog = StrategyModeDialog(this, strategyMode, object : StrategyModeDialog.Callback {
            override fun callback(newMode: Int) {
                // Picking the current mode, or not knowing the layer count yet, does nothing.
                if (strategyMode == newMode) {
                    return
                }
                var bull = true
                val cnum = coverNum
                if (cnum == null) {
                    return
                }
                // Switching between full and sub mode in either direction is refused once more
                // than 4 covers have happened.
                if (strategyMode == 0 && (newMode == 1 || newMode == 2)) {
                    if (cnum > 4) {
                        showToast(
                            this@StrategyDetailsActivity,
                            getString(R.string.depart_limit_tip2)
                        )
                        return
                    }
                }
                if ((strategyMode == 1 || strategyMode == 2) && newMode == 0) {
                    if (cnum > 4) {
                        showToast(
                            this@StrategyDetailsActivity,
                            getString(R.string.depart_limit_tip2)
                        )
                        return
                    }
                }
                // Sub mode needs more than 4 cover layers, each from index 4 on with a non-zero
                // takeProfitRate. For example, 6 layers check indices 4 and 5.
                if (strategyMode == 0 && (newMode == 1 || newMode == 2)) {
                    if ((tradeSetBean!!.cover?.size ?: 0) <= 4) {
                        showToast(
                            this@StrategyDetailsActivity,
                            getString(R.string.depart_limit_tip1)
                        )
                        return
                    }
                    for (i in 4 until tradeSetBean!!.cover!!.size) {
                        val takeProfitRate = tradeSetBean!!.cover!![i].takeProfitRate
                        if (takeProfitRate.isNullOrEmpty() || takeProfitRate.toDouble() == 0.0) {
                            bull = false
                            break
                        }
                    }
                    if (!bull) {
                        showToast(
                            this@StrategyDetailsActivity,
                            getString(R.string.depart_limit_tip1)
                        )
                        return
                    }
                    // A pending manual sell also blocks the switch to sub mode.
                    if (!mProfitPrice.isNullOrEmpty() && mProfitPrice!!.toDouble() != 0.0) {
                        showToast(
                            this@StrategyDetailsActivity,
                            getString(R.string.depart_limit_tip3)
                        )
                        return
                    }
                }
                // Reached when no check above refuses the change, including every switch between
                // modes 1 and 2.
                departLimit(newMode)
            }

        })
        dialog.show()
    }

    /**
     * Checks that the account holds at least 2 USDT before starting and passes the result to
     * showContinueRequiredDialog.
     */
    internal fun checkBalanceForStart() {
        showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.getInstance().getUserBean()?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(list: List<AccountBean>?) {
                    var bUsdtBalance = "0"
                    // If several USDT entries exist, the last one wins. No entry leaves "0".
                    list?.forEach {
                        if (it.asset == "USDT") {
                            bUsdtBalance = it.balance
                        }
                    }
                    // compareTo > -1 means balance ≥ 2. For example, "2" gives 0 and passes, while
                    // "1.5" gives -1 and fails.
                    val bull = BigDecimal(bUsdtBalance).compareTo(BigDecimal("2")) > -1
                    showContinueRequiredDialog(bull)
                }
            })
    }

    /**
     * Leads to deposit when funds are short. Otherwise it runs the fee-asset warning, then the
     * conflict check.
     */
    private fun showContinueRequiredDialog(flag: Boolean) {
        if (!flag) {
            NewAlertDialog(
                this,
                getString(R.string.action_required),
                getString(R.string.insufficient_balance_continue),
                getString(R.string.later),
                getString(R.string.go_deposit)
            ) {
                DepositActivity.start(this, "VERIFY_START")
            }.show()
        } else {
            // Repeats the position-or-setting check from tv_status before starting.
            if ((if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty)!!.toDouble() == 0.0 && tradeSetBean == null) {
                showToast(this, resources.getString(R.string.trade_set_tips))
            } else {
                // ConflictTipAction is handed this activity and gets the conflicting running
                // symbols.
                alertFeeSymbol {
                    checkSymbolStartEnable(ConflictTipAction(this))
                }
            }
        }
    }

    /**
     * Finds running strategies on this exchange whose symbols share an asset with this one and
     * passes their keys to addBlock. An empty list means no conflict.
     */
    private fun checkSymbolStartEnable(addBlock: (startSymbols: MutableList<String>) -> Unit) {
        showLoadingDialog()
        // Only running ("start") symbols are requested, across every symbol on this exchange.
        HttpManager.getApiService().symbols(exchange, null, "all", true, "all", "start")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(list: List<SymbolsBean>?, total: Int) {
                    val arr = mutableListOf<SymbolsBean>()
                    list?.forEach {
                        // Keeps open symbols other than this one, compared ignoring case.
                        if (it.status == "open" && !it.symbol.equals(symbol, true)) {
                            arr.add(it)
                        }
                    }
                    val cExchangeSymbol =
                        ExchangeInfo.getInstance().getExchangeSymbol(exchange, symbol)
                    val cBaseAsset =
                        ExchangeInfo.getInstance().getSymbolBaseAsset(cExchangeSymbol, symbol)
                    val cQuoteAsset =
                        ExchangeInfo.getInstance().getSymbolQuoteAsset(cExchangeSymbol, symbol)

                    val startSymbols = mutableListOf<String>()
                    arr.forEach {
                        val exchangeSymbol = ExchangeInfo.getInstance()
                            .getExchangeSymbol(it.exchange, it.symbol)
                        val baseAsset =
                            ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, it.symbol)
                        val quoteAsset =
                            ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, it.symbol)
                        // A symbol conflicts when this base equals its quote, this quote equals
                        // its base, or both bases match. For example, with this pair X/Y, X/Z and
                        // Z/X conflict but Y/Z does not.
                        if (cBaseAsset.equals(quoteAsset, true) || cQuoteAsset.equals(
                                baseAsset,
                                true
                            )
                        ) {
                            startSymbols.add(it.symbol)
                        } else if (cBaseAsset.equals(baseAsset, true)) {
                            startSymbols.add(it.symbol)
                        }
                    }
                    // Called on the main thread after the request. It is not called if the request
                    // fails.
                    addBlock.invoke(startSymbols)
                }

            })
    }

    /**
     * Stops several symbols in one request. Each entry takes this screen's exchange, and addBlock
     * is given to TradeStopBatchObserver.
     */
    internal fun tradeStopBatch(startSymbols: List<String>, addBlock: () -> Unit) {
        showLoadingDialog()
        val arr = JsonArray()
        startSymbols.forEach {
            val obj = JsonObject()
            obj.addProperty("exchange", exchange)
            obj.addProperty("symbol", it)
            arr.add(obj)
        }
        // The body is a JSON array of {exchange, symbol} objects, one per symbol, in list order.
        HttpManager.getApiService().tradeStopBatch(arr)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(TradeStopBatchObserver(addBlock))
    }

}

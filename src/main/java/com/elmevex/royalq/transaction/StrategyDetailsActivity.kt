package com.elmevex.royalq.transaction

import android.content.Intent
import android.os.Bundle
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

class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(), BaseContract.View, View.OnClickListener {

    private var mTickerSocket: WebSocket? = null

    private var symbol: String? = null
    var tradeSetBean: TradeSetBean? = null

    //单子策略类型
    private var strategyMode = 0
    private var checkCoverTrigger = false
    private var checkProfitTrigger = false

    private var clearanceDialog: ClearanceDialog? = null
    private var coverDialog: CoverDialog? = null
    private var mCoverPrice: String? = null
    private var mCoverAmount: String? = null
    private var mCoverDirect: String? = null

    private var observable: Observable<RxBusBean>? = null

    var exchange: String = "binance"
    private var exchangeSymbol: ExchangeSymbol? = null

    private var refreshStrategyCount = 0

    private fun refreshSymbols() {


    }

    private var refreshStrategyMax = 1

    private var mProfitPrice: String? = null
    private var mProfitQty: String? = null
    private var mProfitDirect: String? = null

    private var symbolsBean: SymbolsBean? = null
    private var openSymbolList: MutableList<SymbolsBean> = mutableListOf()
    private var binanceWsMarketPath: String? = null
    private var coverNum: Int? = null
    private var coverPrice: String? = null
    private var coverTime: Long? = null
    private var coverBackPrice: String? = null
    private var profitPrice: String? = null
    private var profitBackPrice: String? = null
    private var coverStatus: String? = null

    private var refreshNoticeState = true

    override fun useEventBus(): Boolean {
        return true
    }

    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        // Each bus id is paired with one exchange, so an id for another exchange is ignored and
        // the last price refreshes only for the exchange this screen shows.
        observable!!.subscribe { bean ->
            if ((bean.id == 106 && exchange == "binance")
                || (bean.id == 107 && exchange == "huobi")
                || (bean.id == 116 && exchange == "coinbasepro")
                || (bean.id == 124 && exchange == "indodax")
                || (bean.id == 131 && exchange == "kraken")
            ) {
                refreshLastPrice()
            }
        }
    }

    private fun refreshLastPrice() {

    }

    override fun createPresenter(): BaseContract.Presenter {
        return Presenter()
    }

    override fun setContentView() {
        setBaseContentView(R.layout.activity_strategy_details)
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)

        initObservable()

        // With no exchange extra the screen falls back to binance, which also sets the default
        // logo and bus id.
        exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"
        // A passed SymbolsBean takes precedence; EXTRA_SYMBOL is read only when no bean was sent.
        symbolsBean = intent?.getSerializableExtra(EXTRA_BEAN) as SymbolsBean?
        symbol = if (symbolsBean != null) symbolsBean?.symbol else intent?.getStringExtra(EXTRA_SYMBOL)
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
        // Shows base/quote in upper case, e.g. base "btc" and quote "usdt" give "BTC/USDT"; if
        // either is empty the whole symbol is upper-cased instead, or the label is empty when
        // symbol is null.
        findViewById<TextView>(R.id.tv_symbol).text = if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) "${baseAsset.uppercase(Locale.getDefault())}/${quoteAsset.uppercase(Locale.getDefault())}" else symbol?.uppercase(Locale.getDefault()) ?: ""

        refreshSymbols()


        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                // A null tab counts as position 0, so only position 1 shows the sub-position list
                // and every other tab shows the info panel.
                if ((p0?.position ?: 0) == 1) {
                    findViewById<LinearLayout>(R.id.ll_info).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_sub_position).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.ll_info).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_sub_position).visibility = View.GONE
                }
            }

        })

        val layoutManager = NoScrollLinearManager(this)
        findViewById<RecyclerView>(R.id.recycler_sub_position).layoutManager = layoutManager
        // Price and quantity digits are looked up per exchange and symbol and fixed into the
        // adapter here, so a later symbol change would not reach it.
        val pricePrecision: Int = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)
        val quantityPrecision: Int = ExchangeInfo.getInstance().getQuantityDigits(exchange, symbol)
        subPositionAdapter = SubPositionAdapter(this, pricePrecision, quantityPrecision)

        findViewById<RecyclerView>(R.id.recycler_sub_position).adapter = subPositionAdapter

        val service = NIMClient.getService(MsgServiceObserve::class.java)
        // Passing true registers the observer; the same call with false is what removes it.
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
        override fun onEvent(messages: List<IMMessage>?) {
            // A null batch is dropped without scheduling anything.
            messages?:return
            var isFind = false
            for (message in messages) {
                // A message counts only if it comes from the trade IM account, names the
                // upper-cased symbol, and names a supported exchange matching this one, compared
                // ignoring case.
                if (message.fromAccount==UserInfo.getInstance().getImAccount("trade")
                    && message.content.contains(symbol?.uppercase(Locale.getDefault()) ?: "")
                    && exchange in listOf("binance", "huobi", "coinbasepro", "indodax", "kraken")
                    && message.content.contains(exchange, true)
                ) {
                    isFind = true
                    // One match is enough, so a batch schedules at most one timer however many
                    // messages match.
                    break
                }
            }
            if (isFind) {
                val rxTimer = RxTimer()
                // The refresh runs one second after the matching batch arrives, not immediately.
                rxTimer.timer(1000, MessageReceiverTimerAction(this@StrategyDetailsActivity))
            }
        }
    }

    private var refreshNoticeTimer = object : Runnable {
        override fun run() {

            // The runnable reposts itself every 15 seconds while refreshNoticeState is true;
            // clearing the flag ends the loop after the current run.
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

    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"
        const val EXTRA_BEAN = "extra_bean"
        const val EXTRA_SYMBOL = "extra_symbol"
    }

    override fun onClick(v: View?) {
        // Clicks with no view are ignored.
        v ?: return
        when (v.id) {

            R.id.tv_cancel_sell -> {
                strategyWizard(Intent()) {

                }
            }
            R.id.iv_return -> {
                finish()
            }
            R.id.tv_log -> {

            }
            R.id.tv_order -> {

            }
            R.id.iv_notice_set -> {

            }
            R.id.iv_alert -> {

            }
            R.id.ll_loop -> {

            }
            R.id.ll_sell_all -> {
                strategyWizard(Intent()) {

                    try {

                    } catch (e: Exception) {
                        toast(e.message)
                    }
                }


            }
            R.id.ll_cover_up -> {

                strategyWizard(Intent()) {
                    when (exchange) {

                        else -> {
                            showCoverDialog()
                        }
                    }
                }
            }
            R.id.tv_cancel_buy -> {
                strategyWizard(Intent()) {

                }
            }
            R.id.ll_call -> {

            }
            R.id.ll_order_type -> {

            }
            R.id.tv_set -> {
                // Settings need a symbol, so without one the click does nothing, not even the
                // membership and API checks.
                if (symbol == null) {
                    return
                }
                strategyWizard(Intent()) {

                }
            }
            R.id.ll_start_price -> {

            }
            R.id.tv_status -> {

            }
        }
    }

    // Runs callback only when membership is active and the exchange API is bound; otherwise leads the user there
    private fun strategyWizard(completeIntent: Intent, callback: () -> Unit) {
        // Connection state is read before the membership checks, so it reflects the moment of the
        // click.
        val exchangeConnect = UserInfo.getInstance().isExchangeConnect()
        val userBean: UserBean? = UserInfo.getInstance().userBean
        // An expired membership shows the dialog first; the loading screen opens only from the
        // dialog's action.
        if (userBean?.isMembershipExpired() == true) {
            ExpiredDialog(this) {
                RequiredLoadingActivity.start(this, completeIntent)
            }.show()
        } else {
            val currentUserBean: UserBean? = UserInfo.getInstance().userBean
            // Only an explicit false blocks here; a null user bean passes this check and goes on
            // to the connection test.
            if (currentUserBean?.isMembershipValid() == false) {
                RequiredLoadingActivity.start(this, completeIntent)
            } else if (!exchangeConnect) {
                RequiredLoadingActivity.start(this, completeIntent)
            } else {
                val exchangeApi: APIBean? = ExchangeInfo.getInstance().getExchangeApi(exchange)
                // A null API record and an empty key are treated the same and both lead to the
                // bind prompt instead of the callback.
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
                        // completeIntent is handed on so the flow can continue after binding.
                        ApiBindActivity.start(this, true, completeIntent)
                    }.show()
                } else {
                    callback()
                }
            }
        }
    }

    private fun showCoverDialog() {
        val currentExchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, symbol)
        coverDialog =
            CoverDialog(this, exchange, symbolsBean, currentExchangeSymbol, object : CoverDialog.Callback {
                override fun callback(type: String, price: String, amount: String, coverDirect: String) {
                    // The dialog reference is cleared before placing the order, so showCoverDialog
                    // builds a fresh dialog next time.
                    coverDialog = null
                    // Market orders send price "0" and ignore the price entered in the dialog; any
                    // other type sends that price.
                    if (type == "MARKET") {
                        mCover("0", amount, coverDirect)
                    } else {
                        mCover(price, amount, coverDirect)
                    }
                }
            })
        coverDialog?.show()
    }

}

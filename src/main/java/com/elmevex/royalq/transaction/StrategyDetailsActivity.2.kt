package com.elmevex.royalq.transaction

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.dialog.ClearanceDialog
import com.elmevex.royalq.dialog.CoverDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.module.OrderBean
import com.elmevex.royalq.module.SymbolsBean
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import okhttp3.WebSocket

class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(), BaseContract.View,
    View.OnClickListener {
    var exchange = "binance"

    private var symbol: String? = null
    private var symbolsBean: SymbolsBean? = null
    private var exchangeSymbol: ExchangeSymbol? = null

    private var coverDialog: CoverDialog? = null
    private var clearanceDialog: ClearanceDialog? = null
    private var coverTime: Long? = null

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
                        // Cleared before mProfit, so later refreshLastPrice calls stop pushing
                        // prices to this dialog.
                        clearanceDialog = null
                        // Market orders pass "0" as the price to mProfit; any other type passes
                        // the price entered in the dialog.
                        if (type == "MARKET") {
                            mProfit("0", qty, profitFull, profitDirect)
                        } else {
                            mProfit(price, qty, profitFull, profitDirect)
                        }
                    }
                })
        clearanceDialog?.show()
    }

    private fun alertFeeSymbol(addBlock: () -> Unit) {
        val exchangeBean = ExchangeInfo.instance.getExchangeSymbol(exchange, symbol)
        val baseAsset = ExchangeInfo.instance.getSymbolBaseAsset(exchangeBean, symbol)
        // The warning only appears when the base asset is the exchange's fee token (BNB on
        // binance, HT on huobi). addBlock then runs only from the positive button, so closing the
        // dialog another way skips it. All other cases run addBlock at once.
        if (exchange == "binance" && baseAsset.equals("BNB", ignoreCase = true)) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            val exchangeName = getString(R.string.binance)
            val feeSymbol = "BNB"
            // The four arguments fill the placeholders of fee_symbol_tips in order.
            val message = String.format(getString(R.string.fee_symbol_tips), feeSymbol, exchangeName, feeSymbol, feeSymbol)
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

    fun showAlertDialog(message: String, listener: DialogInterface.OnClickListener) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(message)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.confirm), listener).show()
    }

    /**
     * Settings, symbol data and notices are fetched again on every resume. The ticker socket
     * opened here is closed in onStop, so each return reopens it.
     */
    override fun onResume() {
        super.onResume()
        getTradeSet()
        symbol()
        startWebSocket()
        getNoticeSubscribe()
    }

    private fun startWebSocket() {
        // An exchange not listed here opens no socket, and mTickerSocket stays null.
        when (exchange) {
            "kraken" -> startKrakenWebSocket()
            "coinbasepro" -> startCoinbaseWebSocket()
            "binance" -> startBianWebSocket()
            "huobi" -> startHuobiWebSocket()
            "indodax" -> startIndodaxWebSocket()
        }
    }

    private var mTickerSocket: WebSocket? = null

    override fun onStop() {
        // 1000 is the WebSocket normal-closure code.
        mTickerSocket?.close(1000, null)
        super.onStop()
    }

    override fun onDestroy() {
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
        // Passing false unregisters the message observer.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(messageReceiverObserver, false)
        super.onDestroy()
    }

    private var observable: Observable<RxBusBean>? = null

    private fun refreshLastPrice() {
        symbolsBean?.apply {
            val priceDigits = ExchangeInfo.instance.getPriceDigits(exchange, this.symbol)
            // Empty or null values become "0" because BigDecimal throws on an empty string.
            val qty = if (this.tradeQty.isNullOrEmpty()) "0" else this.tradeQty
            val avgPrice = if (this.avgPrice.isNullOrEmpty()) "0" else this.avgPrice
            val positionAmount = BigDecimal(avgPrice).multiply(BigDecimal(qty))

            val bean = ExchangeInfo.instance.getMarketBean(exchange, this.symbol)
            val lastPrice = bean?.lastPrice ?: "0"

            findViewById<TextView>(R.id.tv_last_price).text =
                OtherUtils.numberFormatLocal(lastPrice, priceDigits)

            // With no market data the price falls back to "0", so the change shows 0% instead of a
            // loss of the whole position.
            if (lastPrice.toDouble() > 0.0) {
                val priceFull = BigDecimal(lastPrice).subtract(BigDecimal(avgPrice))
                val profitFull = priceFull.multiply(BigDecimal(qty))
                // Change is (last - avg) * qty / (avg * qty), cut to 4 decimals. For example, avg
                // 20, qty 2, last 21 gives 2 / 40 = 0.0500, shown as 5.00%. The zero check covers
                // having no position, where the divide would throw.
                val increase = if (positionAmount.toDouble() == 0.0) BigDecimal("0")
                else profitFull.divide(positionAmount, 4, RoundingMode.DOWN)
                findViewById<TextView>(R.id.tv_increase).text =
                    OtherUtils.percentNumberFormatLocal(increase.toPlainString(), 2, RoundingMode.DOWN)
            } else {
                findViewById<TextView>(R.id.tv_increase).text =
                    OtherUtils.percentNumberFormatLocal("0")
            }
        }

        // The dialogs refresh even when symbolsBean is null.
        coverDialog?.refreshLastPrice()
        clearanceDialog?.refreshLastPrice()
    }

    private fun refreshSymbols() {
        symbolsBean?.apply {
            val priceDigits = ExchangeInfo.instance.getPriceDigits(exchange, this.symbol)
            val qtyDigits = ExchangeInfo.instance.getQuantityDigits(exchange, this.symbol)
            // Inside apply, this.symbol is the bean's symbol, so the activity's symbol and
            // exchangeSymbol must be named explicitly here.
            val baseAsset = ExchangeInfo.instance.getSymbolBaseAsset(exchangeSymbol, this@StrategyDetailsActivity.symbol)
            val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(exchangeSymbol, this@StrategyDetailsActivity.symbol)

            val qty = if (this.tradeQty.isNullOrEmpty()) "0" else this.tradeQty
            findViewById<TextView>(R.id.tv_qty).text =
                OtherUtils.numberFormatLocal(qty, qtyDigits, RoundingMode.DOWN)
            findViewById<TextView>(R.id.tv_qty_title).text = getString(R.string.position_qty) + "(${baseAsset.toUpperCase()})"

            val avgPrice = if (this.avgPrice.isNullOrEmpty()) "0" else this.avgPrice
            findViewById<TextView>(R.id.tv_avg_price).text =
                OtherUtils.numberFormatLocal(avgPrice, priceDigits, RoundingMode.DOWN)

            val amount = BigDecimal(avgPrice).multiply(BigDecimal(qty))
            findViewById<TextView>(R.id.tv_amount).text =
                OtherUtils.numberFormatLocal(amount.toPlainString(), priceDigits, RoundingMode.DOWN)
            findViewById<TextView>(R.id.tv_amount_title).text = getString(R.string.position_amount) + "(${quoteAsset.toUpperCase()})"

            // A status of "start" means the strategy is running, so the button offers the opposite
            // action, pause.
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

            if (!star.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_sync).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tv_sync).visibility = View.GONE
            }
        }

        // Runs last, so the change figure uses the position values just shown.
        refreshLastPrice()
    }

    private fun orders() {
        // doFinally hides the loading dialog on success, error or disposal alike.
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
                override fun onSuccess(t: MutableList<OrderBean>?, total: Int) {
                    // While a position is held, the latest filled buy above layer 0 gives the cover time
                    if (!t.isNullOrEmpty() && !this@StrategyDetailsActivity.symbolsBean?.tradeQty.isNullOrEmpty() && this@StrategyDetailsActivity.symbolsBean!!.tradeQty.toDouble() != 0.0) {
                        val bean = t[0]
                        // Only the first returned order is checked. coverTime is left unchanged
                        // when that order is layer "0" or the quantity is zero.
                        if (bean.layer != "0") coverTime = bean.createdAt
                    }
                }
            })
    }
}

package com.elmevex.royalq.transaction

import android.content.Context
import android.content.Intent
import android.view.View
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.dialog.StrategyModeDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.module.TradeSetBean
import io.dcloud.baselib.showToast
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

// This file holds one section of StrategyDetailsActivity: the strategy mode dialog, the balance
// and symbol checks that run before starting, and the batch trade-stop request. The members
// below are declared in the other sections.
//
// private fun showCoverDialog()
// private fun alertFeeSymbol(addBlock: () -> Unit)
// private fun departLimit(newMode: Int)
// private fun tradeStop()
// private fun coverStatus(status: String)
class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(),
    BaseContract.View, View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.activity_strategy_details
    }

    companion object {
        /**
         * Passes the whole bean under "extra_bean". The overload below passes only the symbol
         * string under "extra_symbol".
         */
        fun start(context: Context, exchange: String, symbolsBean: SymbolsBean) {
            val intent = Intent(context, StrategyDetailsActivity::class.java)
            intent.putExtra("extra_exchange", exchange)
            intent.putExtra("extra_bean", symbolsBean)
            context.startActivity(intent)
        }

        fun start(context: Context, exchange: String, symbol: String) {
            val intent = Intent(context, StrategyDetailsActivity::class.java)
            intent.putExtra("extra_exchange", exchange)
            intent.putExtra("extra_symbol", symbol)
            context.startActivity(intent)
        }
    }

    internal var exchange: String = "binance"
    private var symbolsBean: SymbolsBean? = null

    private var symbol: String? = null

    private var coverStatus: String? = null
    private var strategyMode: Int = 0
    private var mProfitPrice: String? = null
    private var coverNum: Int? = null

    private fun showStrategyModeDialog() {
        val dialog = StrategyModeDialog(this, strategyMode, object : StrategyModeDialog.Callback {
            override fun callback(newMode: Int) {
                // Picking the mode already in effect does nothing.
                if (strategyMode == newMode) {
                    return
                }
                var bull = true
                val cnum = coverNum
                // With no cover count known yet, the mode choice is dropped without any message.
                if (cnum == null) {
                    return
                }
                // In both directions, switching between mode 0 and modes 1 or 2 is refused while
                // more than four covers are counted.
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
                // Leaving mode 0 for 1 or 2 needs more than four cover entries, and every entry
                // from the fifth onward must have a non-zero take-profit rate. It also needs no
                // non-zero profit price to be set.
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
                    if (!mProfitPrice.isNullOrEmpty() && mProfitPrice!!.toDouble() != 0.0) {
                        showToast(
                            this@StrategyDetailsActivity,
                            getString(R.string.depart_limit_tip3)
                        )
                        return
                    }
                }
                departLimit(newMode)
            }

        })
        dialog.show()
    }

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
                    list?.forEach {
                        if (it.asset == "USDT") {
                            bUsdtBalance = it.balance
                        }
                    }
                    // compareTo returns -1 only when the balance is below 2, so this is true for a
                    // USDT balance of 2 or more, ignoring scale ("2.00" passes, "1.99" does not).
                    // With no USDT entry the balance stays "0"; if several appear, the last one
                    // wins.
                    val bull = BigDecimal(bUsdtBalance).compareTo(BigDecimal("2")) > -1
                    showContinueRequiredDialog(bull)
                }
            })
    }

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
            // A missing or empty trade quantity counts as 0. Starting is refused only when the
            // quantity is 0 and no trade settings are loaded.
            if ((if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty)!!.toDouble() == 0.0 && tradeSetBean == null) {
                showToast(this, resources.getString(R.string.trade_set_tips))
            } else {
                // Start checks run in this order: balance, then trade quantity or settings, then
                // the fee symbol alert, then the lookup of conflicting started pairs.
                alertFeeSymbol {
                    checkSymbolStartEnable(SymbolStartCallback(this))
                }
            }
        }
    }

    private fun checkSymbolStartEnable(addBlock: (startSymbols: List<String>) -> Unit) {
        showLoadingDialog()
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
                        // Skips pairs that are not "open" and the pair shown on this screen,
                        // compared ignoring case.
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
                        // Keeps another open pair when it shares an asset with this one crosswise
                        // (this base is its quote, or this quote is its base) or when both have
                        // the same base asset. Pairs that share only the quote asset are left out.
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
                    // The callback runs on every success, even when the list is empty.
                    addBlock.invoke(startSymbols)
                }

            })
    }

    /**
     * Each entry is sent with this screen's exchange, whatever exchange the pair came from. An
     * empty list still sends an empty array.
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
        HttpManager.getApiService().tradeStopBatch(arr)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(TradeStopBatchObserver(addBlock))
    }

    internal var tradeSetBean: TradeSetBean? = null

    private var exchangeSymbol: ExchangeSymbol? = null

}

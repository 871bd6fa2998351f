package com.elmevex.royalq.transaction

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.module.TradeSetRequest
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode

class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(), BaseContract.View,
        View.OnClickListener {
    private var exchange = "binance"
    private var symbol: String? = null
    private var strategyMode = 0 // 0: full mode, 1: sub mode, 2: sub mode with real settlement
    private var refreshStrategyCount = 0
    private var coverNum: Int? = null
    private var mProfitPrice: String? = null
    private var mProfitQty: String? = null
    private var mProfitDirect: String? = null
    private var tradeSetBean: TradeSetBean? = null
    private var exchangeSymbol: ExchangeSymbol? = null

    private fun refreshTraderSet() {
        // Nothing is drawn until settings have been loaded.
        tradeSetBean ?: return
        // Only loop == 1 gets the cycle styling. Any other value, including null, gets the
        // one-shot styling.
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
        // A null or empty amount shows "0". Any other value must be numeric, or BigDecimal throws.
        val firstAmount = if (tradeSetBean!!.firstAmount.isNullOrEmpty()) "0" else BigDecimal(tradeSetBean!!.firstAmount).toPlainString()
        if (tradeSetBean!!.ext?.openDouble == "1") {
            // With openDouble "1", half the first amount is shown, cut down to the price digits.
            // For example, 100.005 with 2 digits shows 50.00.
            findViewById<TextView>(R.id.tv_first_amount).text = OtherUtils.numberFormatLocalMax(BigDecimal(firstAmount).divide(BigDecimal("2"), digits, RoundingMode.DOWN).toPlainString(), digits)
        } else {
            findViewById<TextView>(R.id.tv_first_amount).text = OtherUtils.numberFormatLocalMax(firstAmount!!, digits, RoundingMode.DOWN)
        }
        // A null cover list shows 0 orders.
        findViewById<TextView>(R.id.tv_order_max).text = tradeSetBean!!.cover?.size?.toString() ?: "0"
        findViewById<TextView>(R.id.tv_take_profit_rate).text = OtherUtils.percentNumberFormatLocal(tradeSetBean!!.takeProfitRate)
        findViewById<TextView>(R.id.tv_take_profit_back).text = OtherUtils.percentNumberFormatLocal(tradeSetBean!!.takeProfitBack)
        refreshCover()
        refreshStrategy()
        findViewById<TextView>(R.id.tv_mode).visibility = View.VISIBLE
        // departLimit above 4 means sub mode, and settleMode "real" turns that into mode 2. For
        // example, departLimit 5 with "real" gives 2, departLimit 5 with "" gives 1, and a null or
        // 4 gives 0.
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
                        // An empty or null list keeps any earlier tradeSetBean, and
                        // refreshTraderSet then redraws that earlier bean.
                        if (!t.isNullOrEmpty()) {
                            tradeSetBean = t[0]
                            val digits = ExchangeInfo.instance.getPriceDigits(exchange, symbol)
                            if (!tradeSetBean!!.firstPrice.isNullOrEmpty() && tradeSetBean!!.firstPrice!!.toDouble() != 0.0) {
                                findViewById<TextView>(R.id.tv_start_price).text =
                                        OtherUtils.numberFormatLocal(tradeSetBean!!.firstPrice!!, digits, RoundingMode.DOWN)
                            } else {
                                findViewById<TextView>(R.id.tv_start_price).text = ""
                            }
                        }
                        // This runs even when nothing was loaded. refreshTraderSet returns early
                        // while tradeSetBean is null.
                        refreshTraderSet()
                        // The counter restarts each time settings are reloaded, before the status
                        // calls run.
                        refreshStrategyCount = 0
                        stgyStatus()
                        tradeStatus()
                    }
                })
    }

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
                        // After saving, the settings are reloaded so the screen shows what the
                        // server stored.
                        getTradeSet()
                    }
                })
    }

    private fun departLimit(mode: Int) {
        showLoadingDialog()
        // The mode row stays disabled while the request runs. doFinally re-enables it after
        // success, error or disposal.
        findViewById<LinearLayout>(R.id.ll_order_type).isEnabled = false
        // Sub modes send 5, the smallest value above the threshold of 4 that refreshTraderSet
        // uses, so a reload reads back the same mode.
        val departLimit = if (mode == 1 || mode == 2) 5 else 0
        // Only mode 2 sends "real". Modes 0 and 1 send an empty settleMode.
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
                    override fun onSuccess(t: JsonObject) {
                        // Only departLimit is updated locally. strategyMode is set from the
                        // requested mode instead of being recomputed.
                        tradeSetBean?.departLimit = departLimit
                        findViewById<TextView>(R.id.tv_mode).visibility = View.VISIBLE
                        strategyMode = mode
                        if (strategyMode == 1 || strategyMode == 2) {
                            findViewById<ImageView>(R.id.iv_order_type).setImageResource(R.drawable.ic_depart)
                            findViewById<TextView>(R.id.tv_mode).text = getString(R.string.sub_mode)
                            // The tab layout appears only in sub mode with at least five covers. A
                            // null coverNum counts as zero.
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

    private fun mProfit(price: String, qty: String, profitFull: String, profitDirect: String) {
        showLoadingDialog()
        val json = JsonObject()
        json.addProperty("exchange", exchange)
        json.addProperty("symbol", symbol)
        json.addProperty("profitPrice", price)
        json.addProperty("qty", qty)
        json.addProperty("profitFull", profitFull)
        json.addProperty("profitDirect", profitDirect)
        // The cover-up row is blocked during the request, and doFinally restores it in every
        // outcome.
        findViewById<LinearLayout>(R.id.ll_cover_up).isEnabled = false
        HttpManager.apiService.mProfit(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    findViewById<LinearLayout>(R.id.ll_cover_up).isEnabled = true
                    dismissLoadingDialog()
                }.subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        // These values are cached only after the server accepts them, so
                        // refreshSellPrice never shows rejected values.
                        mProfitPrice = price
                        mProfitQty = qty
                        mProfitDirect = profitDirect
                        refreshSellPrice()
                    }

                    override fun onError(e: Throwable) {
                        // A minimum-notional rejection becomes a toast with the symbol's minimum
                        // and its quote asset. A null minNotional shows as 0.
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

}

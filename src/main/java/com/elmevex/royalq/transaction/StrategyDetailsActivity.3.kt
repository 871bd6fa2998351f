package com.elmevex.royalq.transaction

import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SubPositionBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.transaction.adapter.SubPositionAdapter
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode

class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(),
    BaseContract.View, View.OnClickListener {
    var exchange = "binance"
    private var strategyMode: Int = 0
    private var symbolsBean: SymbolsBean? = null
    private var symbol: String? = null
    private var subPositionAdapter: SubPositionAdapter? = null
    var tradeSetBean: TradeSetBean? = null

    private var profitPrice: String? = null
    private var profitBackPrice: String? = null
    private var coverPrice: String? = null
    private var coverBackPrice: String? = null
    private var coverNum: Int? = null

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

                    // A missing, empty or non-positive cengshu gives 0; otherwise coverNum is one
                    // less than cengshu, so "3" gives 2. A non-numeric string throws
                    // NumberFormatException.
                    coverNum = if (!cengshu.isNullOrEmpty() && cengshu.toInt() > 0) {
                        cengshu.toInt() - 1
                    } else {
                        0
                    }
                    findViewById<TextView>(R.id.tv_covers).text = coverNum.toString()
                    // This must follow the assignment above, because refreshCover returns early
                    // while coverNum is null.
                    refreshCover()

                    if (strategyMode == 1 || strategyMode == 2) {
                        if (coverNum!! >= 5) {
                            findViewById<TabLayout>(R.id.tab_layout)?.visibility = View.VISIBLE
                            val list = arrayListOf<SubPositionBean>()

                            // Sub-positions beyond the fifth are reported as price_N / qty_N
                            for (i in 5..coverNum!!) {
                                // Index i reads key i + 1. With coverNum 7 the loop covers i =
                                // 5..7 and reads price_6..price_8, giving three entries.
                                val price =
                                    jsonObject?.get("price_${i + 1}")?.asString
                                val value = jsonObject?.get("qty_${i + 1}")?.asString
                                val subPositionBean = SubPositionBean(price, value)
                                list.add(subPositionBean)
                            }

                            subPositionAdapter?.setData(list)
                            // The return keeps the tab layout visible; every other path falls
                            // through and hides it.
                            return
                        }
                    }
                    // This is reached when strategyMode is not 1 or 2, or when coverNum is below
                    // 5.
                    findViewById<TabLayout>(R.id.tab_layout)?.visibility = View.GONE
                }
            })
    }

    /**
     * 刷新策略
     */
    private fun refreshStrategy() {
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)

        val avgPrice =
            if (symbolsBean?.avgPrice.isNullOrEmpty()) "0" else symbolsBean!!.avgPrice

        // The pullback price takes precedence over the trigger price, and both take precedence
        // over the value computed from avgPrice.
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
            // The target is avgPrice × (1 + rate). With avgPrice 100 and rate 0.02 this gives 102.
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

        val position = coverNum ?: 0
        val coverSize = tradeSetBean?.cover?.size ?: 0

        // If there is no cover list, the size is 0, so any position reaches this branch and shows
        // the cover_max text.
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

    private fun refreshCover() {
        // Both the trade settings and the cover count must be known before a cover level can be
        // chosen.
        if (tradeSetBean == null || coverNum == null) {
            return
        }

        // coverNum indexes the cover list directly. An empty list or an out-of-range index shows 0
        // for both rate and back.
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
}

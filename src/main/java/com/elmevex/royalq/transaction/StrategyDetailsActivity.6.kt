package com.elmevex.royalq.transaction

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.ExchangePresenter
import com.elmevex.royalq.exchange.binance.api.BinanceHttpManager
import com.elmevex.royalq.exchange.binance.module.BianTicker
import com.elmevex.royalq.module.PriceSubscribeBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler

import io.dcloud.baselib.log
import io.dcloud.baselib.rx.RxTimer
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.RoundingMode
import java.util.Locale

import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Strategy details screen for one symbol on one exchange. It shows cover (buy) and take-profit
 * (sell) targets and re-reads the strategy when a live Binance price crosses either target.
 */
class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(), BaseContract.View,
    View.OnClickListener {

    private var coverNum: Int? = null
    private var coverPrice: String? = null
    private var mCoverAmount: String? = null
    private var mCoverDirect: String? = null
    private var mCoverPrice: String? = null
    private var mProfitDirect: String? = null
    private var mProfitPrice: String? = null
    private var mProfitQty: String? = null
    private var profitPrice: String? = null
    private var refreshStrategyCount = 0
    private var symbol: String? = null
    private var symbolsBean: SymbolsBean? = null
    var tradeSetBean: TradeSetBean? = null
    var exchange = "binance"

    //策略状态更新
    private fun refreshCoverStatus() {
        // Only "stop" counts as stopped. Null or any other value shows the running state with the
        // trigger row visible.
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
        var tradeQty: String = symbolsBean?.tradeQty ?: ""
        if (tradeQty.isNullOrEmpty()) {
            tradeQty = "0"
        }
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)
        if (tradeQty.toDouble() == 0.0 || mCoverPrice.isNullOrEmpty() || mCoverPrice!!.toDouble() == 0.0 ||
            mCoverAmount.isNullOrEmpty() ||
            mCoverAmount!!.toDouble() == 0.0
        ) {
            findViewById<LinearLayout>(R.id.ll_buy).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_buy).visibility = View.VISIBLE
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
        var tradeQty: String = symbolsBean?.tradeQty ?: ""
        if (tradeQty.isNullOrEmpty()) {
            tradeQty = "0"
        }
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)
        val quantityDigits = ExchangeInfo.getInstance().getQuantityDigits(exchange, symbol)

        if (tradeQty.toDouble() == 0.0 || mProfitPrice.isNullOrEmpty() || mProfitPrice!!.toDouble() == 0.0 ||
            mProfitQty.isNullOrEmpty() ||
            mProfitQty!!.toDouble() == 0.0
        ) {
            findViewById<LinearLayout>(R.id.ll_sell).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_sell).visibility = View.VISIBLE
            if (!mProfitDirect.isNullOrEmpty()) {
                // Profit codes are the reverse of cover codes: here 0 means "≥" and 1 means "≤".
                // Any other value shows the bare price.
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
            findViewById<TextView>(R.id.tv_sell_qty).text =
                OtherUtils.numberFormatLocalMax(
                    mProfitQty,
                    quantityDigits,
                    RoundingMode.DOWN
                )
        }

    }

    //币安价格实时变动
    private var mTickerSocket: WebSocket? = null
    /**
     * The stream name uses the lowercase symbol. Binance's combined-stream endpoint wraps each
     * event as {"stream": ..., "data": ...}.
     */
    private fun startBianWebSocket() {
        mTickerSocket = WebSocketClient.getInstance().client
            .newWebSocket(
                Request.Builder()
                    .url(BinanceHttpManager.wsUrl + "/stream?streams=${symbol?.lowercase(Locale.getDefault())}@miniTicker")
                    .build(),
                object : WebSocketHandler() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        text.log("ws_binance_detail")

                        // Frames that aren't JSON become null and are dropped without stopping the
                        // socket.
                        val jsonObject: JSONObject? = try {
                            JSONObject(text)
                        } catch (e: Exception) {
                            null
                        }
                        // Only miniTicker events for this stream pass. Other frames, such as
                        // replies without a "stream" key, fail the check.
                        if (jsonObject?.optString("stream")?.endsWith("@miniTicker") == true) {
                            // If "data" is missing, "{}" yields a ticker with null fields. It is
                            // still passed to updateBianMarket but never matches the symbol below.
                            val dataString =
                                jsonObject?.optJSONObject("data")?.toString() ?: "{}"
                            val bianTicker =
                                Gson().fromJson<BianTicker>(dataString, BianTicker::class.java)
                            ExchangeInfo.getInstance().updateBianMarket(bianTicker)
                            // Binance symbols are uppercase, so the match ignores case.
                            if (bianTicker?.s.equals(symbol, true)) {
                                val lastPrice = bianTicker?.c ?: "0"
                                // OkHttp delivers messages off the main thread, and priceTrigger
                                // reads and writes UI-side state.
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
    private var checkProfitTrigger = false
    private var checkCoverTrigger = false
    /**
     * Each check flag is one-shot: it is cleared on its first hit so later ticks don't re-trigger.
     * A zero price on either side never triggers. Example: profitPrice "105.5" fires on lastPrice
     * "106", and coverPrice "98" fires on "97.9".
     */
    private fun priceTrigger(lastPrice: String) {
        var profitPrice = profitPrice ?: "0"
        var triggered = false
        if (checkProfitTrigger && lastPrice.toDouble() != 0.0 && profitPrice.toDouble() != 0.0 &&
            lastPrice.toDouble() >= profitPrice.toDouble()
        ) {
            checkProfitTrigger = false
            triggered = true
        }

        val coverCount = tradeSetBean?.cover?.size ?: 0
        var coverPrice = coverPrice ?: "0"
        // A cover fires only while fewer than cover.size covers have been done. A missing
        // tradeSetBean gives 0, so it never fires.
        if (checkCoverTrigger && (coverNum ?: 0) < coverCount && lastPrice.toDouble() != 0.0 &&
            coverPrice.toDouble() != 0.0 && lastPrice.toDouble() <= coverPrice.toDouble()
        ) {
            checkCoverTrigger = false
            triggered = true
        }

        // The refresh waits 2000 ms so the server can finish acting on the crossing before
        // stgyStatus reads it back.
        if (triggered) {
            //建仓（交易）触发判断延时刷新，等待事件完成
            RxTimer().timer(2000, object : RxTimer.RxAction {
                override fun action(number: Long) {
                    stgyStatus()
                }
            })
        }
    }

    private var coverStatus: String? = null
    /**
     * The function shares its name with the coverStatus field. The field changes only after the
     * server accepts the new status.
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
                    // Resetting the counter before stgyStatus makes the re-read start from zero
                    // after a manual status change.
                    refreshStrategyCount = 0
                    stgyStatus()
                }
            })


    }

    //价格通知订阅状态
    private var refreshNoticeState = true
    /**
     * This runs at most once per activity. Because doFinally clears the flag after both success
     * and error, a failed request is not retried.
     */
    private fun getNoticeSubscribe() {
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
                    // The bell shows "open" if any price-line alert exists, or any stare alert has
                    // at least one of its three close flags off. A null or empty list shows
                    // "closed".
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

    override fun createPresenter(): BaseContract.Presenter {
        return ExchangePresenter()
    }

    override fun createView(): BaseContract.View {
        return this
    }

}

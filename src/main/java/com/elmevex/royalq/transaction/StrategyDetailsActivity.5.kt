package com.elmevex.royalq.transaction

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.module.StrategyBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.module.TradeSetBean
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxTimer
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Shows the strategy of one symbol and controls it: manual cover, start, stop,
 * symbol lookup and strategy status refresh.
 */
class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(),
    BaseContract.View, View.OnClickListener {

    private var symbol: String? = null
    var exchange = "binance"
    var tradeSetBean: TradeSetBean? = null
    private var symbolsBean: SymbolsBean? = null
    private var mCoverPrice: String? = null
    private var mCoverAmount: String? = null
    private var mCoverDirect: String? = null
    private var mProfitPrice: String? = null
    private var mProfitQty: String? = null
    private var mProfitDirect: String? = null
    private var coverPrice: String? = null
    private var coverBackPrice: String? = null
    private var profitPrice: String? = null
    private var profitBackPrice: String? = null
    private var coverStatus: String? = null

    private var refreshStrategyCount: Int = 0
    private var refreshStrategyMax: Int = 1

    // Set while the strategy status is "nottrigger"
    private var checkProfitTrigger = false
    private var checkCoverTrigger = false

    private fun mCover(coverPrice: String?, coverAmount: String?, coverDirect: String?) {
        showLoadingDialog()
        val mBody = JsonObject()
        mBody.addProperty("exchange", exchange)
        mBody.addProperty("symbol", symbol)
        mBody.addProperty("coverPrice", coverPrice)
        mBody.addProperty("coverAmount", coverAmount)
        mBody.addProperty("coverDirect", coverDirect)
        // The cover button stays disabled while the request is in flight, so repeated taps cannot
        // send duplicate cover orders. The doFinally block turns it back on after success or
        // failure.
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
                    // The local cover values change only after the server accepts the order. On
                    // failure the previous values stay in place.
                    mCoverPrice = coverPrice
                    mCoverAmount = coverAmount
                    mCoverDirect = coverDirect
                    refreshBuyPrice()
                }
            })
    }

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
                    // The local status is updated right away, so the "start" check in stgyStatus
                    // holds before the delayed reload below replaces symbolsBean.
                    symbolsBean?.setStatus = "start"
                    findViewById<TextView>(R.id.tv_status).text = resources.getString(R.string.pause)
                    findViewById<TextView>(R.id.tv_status).setBackgroundColor(
                        ContextCompat.getColor(
                            this@StrategyDetailsActivity,
                            R.color.color_F0636C
                        )
                    )
                    // After one second, this tells the exchange's symbol list to refresh and
                    // reloads this symbol.
                    val timer = RxTimer()
                    timer.timer(1000, RxTimer.RxAction {
                        postRefreshSymbolList()
                        symbol()
                    })
                }
            })
    }

    /**
     * Each exchange has its own event code. An exchange not listed here posts nothing, so no list
     * gets refreshed.
     */
    fun postRefreshSymbolList () {
        when(exchange) {
            "huobi" -> {
                RxBus.getInstance().post(RxBusBean(112))
            }
            "coinbasepro" -> {
                RxBus.getInstance().post(RxBusBean(117))
            }
            "binance" -> {
                RxBus.getInstance().post(RxBusBean(111))
            }
            "indodax" -> {
                RxBus.getInstance().post(RxBusBean(123))
            }
            "kraken" -> {
                RxBus.getInstance().post(RxBusBean(132))
            }
        }
    }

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
                    // This mirrors tradeStart's success path, with "stop" and the start label and
                    // colour.
                    symbolsBean?.setStatus = "stop"
                    findViewById<TextView>(R.id.tv_status).text = resources.getString(R.string.start)
                    findViewById<TextView>(R.id.tv_status).setBackgroundColor(
                        ContextCompat.getColor(
                            this@StrategyDetailsActivity,
                            R.color.color_0051BE
                        )
                    )
                    val timer = RxTimer()
                    timer.timer(1000, RxTimer.RxAction {
                        postRefreshSymbolList()
                        symbol()
                    })
                }
            })
    }

    fun symbol() {
        showLoadingDialog()
        HttpManager.getApiService()
            .symbols(exchange, symbol, "all", true, "all")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<List<SymbolsBean>>())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(t: List<SymbolsBean>?, total: Int) {
                    // A null list is ignored. Only the first entry whose symbol matches is kept.
                    // If none match, symbolsBean and the views stay unchanged.
                    t?.let {
                        for (bean: SymbolsBean in it) {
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

    private fun stgyStatus() {
        // The count starts at 0 against a max of 1, so the checks at 0 and 1 pass and the third
        // call returns early. That allows at most two status requests.
        if (refreshStrategyCount > refreshStrategyMax) {
            return
        }
        refreshStrategyCount++

        showLoadingDialog()
        HttpManager.getApiService()
            .stgyStatus(exchange, symbol)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<StrategyBean>())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<StrategyBean?>() {
                override fun onSuccess(t: StrategyBean?) {
                    // The || short-circuits, so t!! is reached only when t and the field are
                    // non-empty. Empty or zero prices become null. A non-numeric price throws
                    // NumberFormatException.
                    profitPrice =
                        if (t?.profitPrice.isNullOrEmpty() || t!!.profitPrice!!.toDouble() == 0.0) null else t.profitPrice
                    profitBackPrice =
                        if (t?.profitBackPrice.isNullOrEmpty() || t!!.profitBackPrice!!.toDouble() == 0.0) null else t.profitBackPrice
                    coverPrice =
                        if (t?.coverPrice.isNullOrEmpty() || t!!.coverPrice!!.toDouble() == 0.0) null else t.coverPrice
                    coverBackPrice =
                        if (t?.coverBackPrice.isNullOrEmpty() || t!!.coverBackPrice!!.toDouble() == 0.0) null else t.coverBackPrice

                    // Missing config leaves all manual cover and profit fields null. The refresh
                    // calls below then redraw from those nulls.
                    coverStatus = t?.config?.coverStatus
                    refreshCoverStatus()

                    mCoverPrice = t?.config?.mCoverPrice
                    mCoverAmount = t?.config?.mCoverAmount
                    mCoverDirect = t?.config?.mCoverDirect
                    refreshBuyPrice()
                    mProfitPrice = t?.config?.mProfitPrice
                    mProfitQty = t?.config?.mProfitQty
                    mProfitDirect = t?.config?.mProfitDirect
                    refreshSellPrice()

                    // The trigger panel appears only for a started strategy with a non-zero
                    // average price. Otherwise it is hidden and the trigger flags keep their
                    // previous values.
                    if (symbolsBean?.setStatus == "start" && !symbolsBean?.avgPrice.isNullOrEmpty() && symbolsBean!!.avgPrice!!.toDouble() != 0.0) {
                        findViewById<LinearLayout>(R.id.ll_trigger).visibility = View.VISIBLE
                        // The status is lowercased before matching, so the server's casing does
                        // not matter. An unknown status shows "--".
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

                        // Both trigger checks are cleared for every status other than
                        // "nottrigger".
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

}

package com.elmevex.royalq.home

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.ExchangeBalanceBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.rx.RxTimer
import io.dcloud.baselib.showToast
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode

class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(), BaseContract.View {

    companion object {
        /**
         * The exchange is passed through the "extra_exchange" argument. Until it is applied,
         * exchange keeps its "binance" default.
         */
        fun newInstance(exchange: String) = SymbolFragment().apply {
            arguments = Bundle().apply {
                putString("extra_exchange", exchange)
            }
        }
    }

    internal var exchange: String = "binance"

    private var batchLoadingDialog: ProgressDialog? = null

    private var openSymbolList = mutableListOf<SymbolsBean>()
    private var showSymbolList = arrayListOf<String>()
    /**
     * Balances and symbol lists are both requested for this quote asset only.
     */
    private var quoteAsset = "USDT"
    private var balance = "0"

    private var isFragmentVisible = false
    /**
     * This holds the time of the last network balance fetch. It starts at 0, so the first manual
     * refresh always goes to the network.
     */
    private var lastNetExchangeUpdate = 0L

    private fun exchangeBalance(isManual: Boolean = false) {
        val exchangeApi = ExchangeInfo.instance.getExchangeApi(exchange)
        // Without a bound API key, no balance request is made. The balance area is swapped for the
        // bind-key hint.
        if (exchangeApi?.apiKey == null) {
            requireView().findViewById<LinearLayout>(R.id.ll_balance).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_error_tips).visibility = View.VISIBLE
            val message = AppUtil.getExchangeStr(requireContext(), exchange)
            requireView().findViewById<TextView>(R.id.tv_api_error).text =
                getString(R.string.bind_apikey_message, message)
            return
        }
        requireView().findViewById<LinearLayout>(R.id.ll_balance).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_error_tips).visibility = View.GONE

        showLoadingDialog()

        // 手动刷新且距上次网络刷新超过10分钟时才从网络获取，否则取本地数据
        val type = if (isManual && System.currentTimeMillis() - lastNetExchangeUpdate > 10 * 60 * 1000) {
            "network"
        } else {
            "local"
        }
        HttpManager.apiService.exchangeBalance(exchange, quoteAsset, type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // This runs in doFinally, so a failed or disposed network fetch also starts the
                // ten-minute window. Until then, manual refreshes read local data.
                if (type == "network") lastNetExchangeUpdate = System.currentTimeMillis()
            }
            .subscribe(object :
                ResponseObserver<ExchangeBalanceBean>() {
                // The layout is switched again here because the API key check above ran before the
                // request.
                override fun onSuccess(t: ExchangeBalanceBean?) {
                    requireView().findViewById<LinearLayout>(R.id.ll_balance).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_error_tips).visibility = View.GONE

                    // Resetting first means a missing quote asset shows 0. The first matching
                    // entry wins.
                    balance = "0"
                    if (!t?.all.isNullOrEmpty()) {
                        for (item in t!!.all!!) {
                            if (item.asset == quoteAsset) {
                                balance = item.free
                                break
                            }
                        }
                    }
                    refreshBalance()
                }
            })
    }

    fun symbols(showLoading: Boolean) {
        if (showLoading) showLoadingDialog()
        HttpManager.apiService.symbols(exchange, null, "all", true, quoteAsset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object: ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(t: List<SymbolsBean>?, total: Int) {
                    // The swipe indicator is cleared on both success and error, so a
                    // pull-to-refresh never stays spinning.
                    view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                    val tSymbolList =
                        if (t.isNullOrEmpty().not()) arrayListOf<SymbolsBean>()
                        else null
                    if (!t.isNullOrEmpty() && tSymbolList != null) tSymbolList.addAll(t!!)

                    // 先按币种升序排序，再按状态降序排序
                    if (tSymbolList != null && tSymbolList.size > 1) tSymbolList.sortWith(compareBy { it.symbol })
                    // The second sort is stable, so the result is grouped by status descending
                    // and, within each status, ordered by symbol ascending.
                    if (tSymbolList != null && tSymbolList.size > 1) tSymbolList.sortWith(compareByDescending { it.status })

                    openSymbolList.clear()
                    // Only open symbols of this fragment's exchange are kept, even though the
                    // request already filtered by exchange.
                    if (!tSymbolList.isNullOrEmpty()) tSymbolList.forEach {
                        if (it.status == "open" && it.exchange == exchange) {
                            openSymbolList.add(it)
                        }
                    }

                    val list = getTabShowList()
                    showSymbolList.clear()
                    list.forEach {
                        showSymbolList.add(it.symbol)
                    }
                    // The socket subscribes only while the fragment is visible. A hidden fragment
                    // still updates showSymbolList.
                    if (isFragmentVisible) startWebSocket(showSymbolList)

                    sortSymbols(list)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false

                    Log.d("log_test", "symbol: error")
                }

            })
    }

    private fun tradeStopBatch(list: List<SymbolsBean>) {
        showLoadingDialog()
        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            array.add(jo)
        }
        HttpManager.apiService.tradeStopBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // Success reloads the symbols with the loading dialog shown. Failure leaves
                    // the list unchanged.
                    symbols(true)
                }
            })
    }

    /**
     * Unlike the private overload, this one takes plain symbol names. It runs addBlock one second
     * after success instead of reloading the symbol list.
     */
    internal fun tradeStopBatch(list: List<String>, addBlock: () -> Unit) {
        showLoadingDialog()
        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it)
            array.add(jo)
        }
        HttpManager.apiService.tradeStopBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    RxTimer().timer(1 * 1000L, object : RxTimer.RxAction {
                        override fun action(number: Long) {
                            addBlock.invoke()
                        }
                    })
                }
            })
    }

    internal fun tradeStart(list: List<SymbolsBean>) {
        // 无持仓数量的币种越多，批量提示显示越久
        val ll = mutableListOf<SymbolsBean>()
        list.forEach { s ->
            if (s.tradeQty.isNullOrEmpty() || s.tradeQty!!.toDouble() <= 0) {
                ll.add(s)
            }
        }

        // The dialog stays up 200 ms per symbol with no trade quantity. For example, 5 such
        // symbols give 1000 ms. With none, the timer is skipped and doFinally alone dismisses it.
        val loadingTimeMills = ll.size * 200L
        showBatchLoadingDialog(loadingTimeMills)

        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            array.add(jo)
        }
        HttpManager.apiService.tradeStartBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { batchLoadingDialog?.dismiss() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The refresh starts one second after success, with the swipe indicator forced
                    // on.
                    RxTimer().timer(1 * 1000L, object : RxTimer.RxAction {
                        override fun action(number: Long) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = true
                            refresh()
                        }
                    })
                }
            })
    }

    internal fun sellAll(list: List<SymbolsBean>) {
        // Every symbol counts here, so 10 symbols keep the dialog up for 2000 ms unless the
        // request finishes first.
        val loadingTimeMills = list.size * 200L
        showBatchLoadingDialog(loadingTimeMills)

        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            // Each entry asks to sell the symbol's whole tradeQty. profitPrice 0, profitFull 1 and
            // profitDirect 0 are sent as fixed values.
            jo.addProperty("profitPrice", "0")
            jo.addProperty("qty", it.tradeQty)
            jo.addProperty("profitFull", "1")
            jo.addProperty("profitDirect", "0")
            array.add(jo)
        }
        HttpManager.apiService.profitBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { batchLoadingDialog?.dismiss() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    RxTimer().timer(1 * 1000L, object : RxTimer.RxAction {
                        override fun action(number: Long) {
                            refresh()
                        }
                    })
                }
            })
    }

    private fun setLoopBatch(list: List<SymbolsBean>, type: Int) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        val symbols = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            symbols.add(jo)
        }
        jsonObject.add("symbols", symbols)
        // type is sent unchanged as the loop value for every listed symbol.
        jsonObject.addProperty("loop", type)
        HttpManager.apiService.setLoopBatch(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = true
                    refresh()
                }
            })
    }

    internal fun setFirstPriceBatch(list: List<SymbolsBean>, loss: String) {
        showLoadingDialog()

        val array = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            // An empty loss, or a symbol with no known last price, sends firstPrice 0.
            val lastPrice = if (loss.isEmpty()) {
                "0"
            } else {
                var lPrice = "0"
                val marketBean = ExchangeInfo.instance.getMarketBean(exchange, it.symbol)
                if (!marketBean?.lastPrice.isNullOrEmpty()) {
                    val scale = ExchangeInfo.instance.getPriceDigits(it.exchange, it.symbol)
                    val bigLastPrice = BigDecimal(marketBean!!.lastPrice)
                    // The target price is lastPrice lowered by loss percent, then truncated to the
                    // symbol's price digits. For example, lastPrice 2.3456, loss 10 and scale 2
                    // give 2.3456 - 0.23456 = 2.11104, which becomes 2.11.
                    val d =
                        bigLastPrice.subtract(bigLastPrice.multiply(BigDecimal(loss)).divide(BigDecimal("100")))
                            .setScale(scale, RoundingMode.DOWN)
                    // A loss above 100 makes the result negative, so it is clamped to zero instead
                    // of being sent.
                    if (d.toDouble() < 0) {
                        lPrice = "0"
                    } else {
                        lPrice = d.toPlainString()
                    }
                }
                lPrice
            }
            jo.addProperty("firstPrice", lastPrice.toDouble())
            array.add(jo)
        }
        HttpManager.apiService.changeFirstPriceBatch(array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(requireContext(), requireContext().getString(R.string.set_success))
                }
            })
    }

    private fun coverStatus(list: List<SymbolsBean>, coverStatus: String) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        val symbols = JsonArray()
        list.forEach {
            val jo = JsonObject()
            jo.addProperty("exchange", exchange)
            jo.addProperty("symbol", it.symbol)
            symbols.add(jo)
        }
        jsonObject.add("symbols", symbols)
        // One coverStatus value applies to all listed symbols.
        jsonObject.addProperty("coverStatus", coverStatus)
        HttpManager.apiService.coverStatusBatch(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = true
                    refresh()
                }
            })
    }

    /**
     * The dialog cannot be cancelled by the user. It closes at whichever comes first: this timer
     * or the request's doFinally. Each call replaces the stored reference, so only the latest
     * dialog is reachable from here.
     */
    private fun showBatchLoadingDialog(loadingTimeMills: Long) {
        batchLoadingDialog = ProgressDialog(requireContext())
        batchLoadingDialog?.apply {
            setMessage(getString(R.string.batch_action_tips))
            setCancelable(false)
            show()
        }
        if (loadingTimeMills > 0) {
            RxTimer().timer(loadingTimeMills, object : RxTimer.RxAction {
                override fun action(number: Long) {
                    batchLoadingDialog?.dismiss()
                }
            })
        }
    }
}

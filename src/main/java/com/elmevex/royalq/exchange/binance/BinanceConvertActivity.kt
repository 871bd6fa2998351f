/*
 * Lets the user pick small Binance balances and convert them into BNB. `init` first calls
 * `symbols`, which keeps only trading pairs that are open, not started and hold no trade quantity.
 * It joins their base assets into a comma-separated string for `exchangeBalance`. That method
 * loads balances and values each one in USDT, BNB and BTC from cached market prices, then fills
 * the adapter with rows that pass the size limits. Checking rows runs `refreshCheck`, which
 * updates the counter, the confirm button and an estimated BNB total. Confirm passes the checked
 * assets to `convertAssets`, which records the time for the current user and closes the screen.
 */
package com.elmevex.royalq.exchange.binance

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.binance.adapter.ConvertBnbAdapter
import com.elmevex.royalq.exchange.binance.module.BinanceAccount
import com.elmevex.royalq.module.ConvertRequest
import com.elmevex.royalq.module.ExchangeBalanceBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList

class BinanceConvertActivity : BaseSwipeActivity() {

    private var adapter: ConvertBnbAdapter? = null

    /**
     * Time in milliseconds of the last balance request made in "network" mode; starting at 0 makes
     * the first request always use the network.
     */
    private var lastNetExchangeUpdate = 0L

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        findViewById<TitleBar>(R.id.title_bar).setTitle(String.format(getString(R.string.convert_asset), "BNB"))
        findViewById<TextView>(R.id.tv_convert_qty).text = String.format(getString(R.string.convert_qty), "BNB")
        findViewById<TextView>(R.id.tv_check_num).text = String.format(getString(R.string.check_num), 0)

        findViewById<TextView>(R.id.tv_convert_arrive).text = "0.00 BNB"

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        adapter = ConvertBnbAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // The adapter reports whether every row is now checked, so the summary is refreshed and
        // the check-all icon is switched to match.
        adapter!!.setOnCheckClickListener(object : ConvertBnbAdapter.OnCheckClickListener {
            override fun onCheck(all: Boolean) {
                refreshCheck()
                if (all) {
                    findViewById<TextView>(R.id.tv_check_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_select_selected),
                        null, null, null
                    )
                } else {
                    findViewById<TextView>(R.id.tv_check_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_select_unselected),
                        null, null, null
                    )
                }
            }
        })

        // Runs with the loading dialog shown; the callback receives the already-filtered symbol
        // list.
        symbols(true) {
            if (it.isNotEmpty()) {
                val symbolList = StringBuilder()
                for (i in it.indices) {
                    // Symbols that ExchangeInfo cannot resolve are skipped, so only known pairs
                    // contribute an asset; for example, resolved base assets eth and ada produce
                    // "ETH,ADA".
                    val exchangeSymbol = ExchangeInfo.instance.getExchangeSymbol("binance", it[i].symbol)
                    if (exchangeSymbol != null) {
                        if (symbolList.isNotEmpty()) symbolList.append(",")
                        symbolList.append(exchangeSymbol.baseAsset!!.toUpperCase())
                    }
                }
                exchangeBalance(symbolList.toString())
            } else {
                // With no usable symbols the balance request is never made and the empty view is
                // shown instead.
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            }
        }

        // `checkAll` toggles the selection, and the icon is then chosen from the adapter's
        // resulting state rather than assumed.
        findViewById<TextView>(R.id.tv_check_all).setOnClickListener {
            adapter?.checkAll()
            refreshCheck()
            if (adapter?.getCheckAll() == true) {
                findViewById<TextView>(R.id.tv_check_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_select_selected),
                    null, null, null
                )
            } else {
                findViewById<TextView>(R.id.tv_check_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_select_unselected),
                    null, null, null
                )
            }
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val checkList = adapter?.getCheckList()
            // Nothing checked means no request is sent.
            if (checkList.isNullOrEmpty()) return@setOnClickListener
            val assets: MutableList<String> = ArrayList()
            checkList.forEach {
                assets.add(it.asset!!.toUpperCase())
            }
            convertAssets(assets)
        }
    }

    /**
     * Recounts the checked rows and enables confirm only when at least one is checked. It then
     * shows 98% of the summed BNB value, passed through `numberFormatLocalMax` with 8 digits and
     * `RoundingMode.DOWN`.
     */
    private fun refreshCheck() {
        val checkList = adapter?.getCheckList()
        findViewById<TextView>(R.id.tv_check_num).text = String.format(
            getString(R.string.check_num),
            checkList?.size ?: 0
        )
        findViewById<TextView>(R.id.tv_confirm).isEnabled = !checkList.isNullOrEmpty()

        var total = BigDecimal("0")
        if (checkList.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_convert_arrive).text = "0.00 BNB"
        } else {
            checkList.forEach {
                // `transferAmount` holds each row's BNB value as set in `exchangeBalance`; for
                // example, 0.01 plus 0.005 gives 0.015, and 0.015 × 0.98 gives "0.01470".
                total = total.add(BigDecimal(it.transferAmount))
            }
            // A zero sum shows the fixed "0.00 BNB" text rather than a formatted zero.
            if (total.toDouble() == 0.0) {
                findViewById<TextView>(R.id.tv_convert_arrive).text = "0.00 BNB"
            } else {
                findViewById<TextView>(R.id.tv_convert_arrive).text =
                    OtherUtils.numberFormatLocalMax(
                        total.multiply(BigDecimal("0.98")).toPlainString(),
                        8,
                        RoundingMode.DOWN
                    ) + " BNB"
            }
        }
    }

    private fun convertAssets(assets: MutableList<String>) {
        showLoadingDialog()
        HttpManager.getApiService()
            .convertAssets(ConvertRequest("binance", assets))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle<JsonObject>())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // Stores the conversion time in preferences scoped to the current user's id.
                    SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                        .put("sp_binance_convert_time", System.currentTimeMillis())
                    showToast(this@BinanceConvertActivity, getString(R.string.success))
                    // The screen closes only on success; the result body is not read.
                    finish()
                }
            })
    }

    /**
     * Fetches every Binance symbol and passes the filtered list to `addBlock` on the main thread.
     */
    fun symbols(showLoading: Boolean, addBlock: (symbols: List<SymbolsBean>) -> Unit) {
        if (showLoading) {
            showLoadingDialog()
        }
        HttpManager.getApiService()
            .symbols("binance", null, "all", true, "all")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(t: List<SymbolsBean>?, total: Int) {
                    val symbols: MutableList<SymbolsBean> = ArrayList()
                    if (!t.isNullOrEmpty()) {
                        t.forEach {
                            // Excludes pairs whose status is not "open" or whose `setStatus` is
                            // "start".
                            if (it.status != "open" || it.setStatus == "start") {
                                // not open, or already running
                            } else if (!it.tradeQty.isNullOrEmpty() && it.tradeQty.toDouble() != 0.0) {
                                // still holds a trade quantity
                            } else {
                                symbols.add(it)
                            }
                        }
                    }
                    // Called even when the response is null or empty, so the caller always
                    // receives a list, possibly empty.
                    addBlock(symbols)
                }
            })
    }

    /**
     * Loads balances for the given assets and builds the convertible rows.
     */
    private fun exchangeBalance(symbols: String) {
        showLoadingDialog()
        // Uses "network" only when more than 60 000 ms have passed since the last network request,
        // and "local" otherwise.
        val fetchMode = if (System.currentTimeMillis() - lastNetExchangeUpdate > 60 * 1000) {
            "network"
        } else {
            "local"
        }
        HttpManager.getApiService()
            .exchangeBalance("binance", symbols, fetchMode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // The timestamp is updated in `doFinally`, so a failed network request also makes
                // calls within the next minute use "local".
                if (fetchMode == "network") {
                    lastNetExchangeUpdate = System.currentTimeMillis()
                }
            }
            .subscribe(object : ResponseObserver<ExchangeBalanceBean>() {
                override fun onSuccess(t: ExchangeBalanceBean?) {
                    if (!t?.all.isNullOrEmpty()) {
                        val balanceList: MutableList<BinanceAccount.Balance> = ArrayList()
                        t?.all!!.forEach {
                            // BNB itself is excluded, and only assets with a positive free balance
                            // are kept; the locked amount is carried along but never valued.
                            if (!it.asset.equals("BNB", ignoreCase = true)) {
                                if (!it.free.isNullOrEmpty()) {
                                    if (it.free.toDouble() > 0) {
                                        balanceList.add(
                                            BinanceAccount.Balance(
                                                it.asset!!.toUpperCase(),
                                                it.free,
                                                it.locked
                                            )
                                        )
                                    }
                                }
                            }
                        }
                        // Rows are sorted alphabetically by asset name.
                        if (balanceList.size > 1) {
                            balanceList.sortBy {
                                it.asset
                            }
                        }
                        val convertList: MutableList<BinanceAccount.Balance> = ArrayList()
                        // bnbusdt
                        val bnbUsdtPrice = ExchangeInfo.instance
                            .getMarketBean("binance", "BNBUSDT")?.lastPrice ?: "0"
                        // btcusdt
                        val btcUsdtPrice = ExchangeInfo.instance
                            .getMarketBean("binance", "BTCUSDT")?.lastPrice ?: "0"
                        balanceList.forEach {
                            // An asset with no USDT market gets price 0, so its BNB value stays 0
                            // and it is dropped by the limit check.
                            var lastPrice = ExchangeInfo.instance
                                .getMarketBean("binance", "${it.asset}USDT")?.lastPrice ?: "0"

                            // Example: free 2 at price 1.5 gives 3 USDT; with BNB at 300 that is
                            // 0.01000000 BNB, and with BTC at 60000 it is 0.00005000 BTC.
                            val usdtTotal = BigDecimal(lastPrice).multiply(BigDecimal(it.free))
                            var bnbTotal = BigDecimal("0")
                            if (bnbUsdtPrice.toDouble() > 0) {
                                bnbTotal = usdtTotal.divide(BigDecimal(bnbUsdtPrice), 8, RoundingMode.DOWN)
                            }
                            var btcTotal = BigDecimal("0")
                            if (btcUsdtPrice.toDouble() > 0) {
                                btcTotal = usdtTotal.divide(BigDecimal(btcUsdtPrice), 8, RoundingMode.DOWN)
                            }
                            // A row is kept only if it is worth more than 0.0000005 BNB and less
                            // than 0.0012 BTC, so the example above (0.01 BNB, 0.00005 BTC)
                            // qualifies.
                            if (bnbTotal.toDouble() > 0.0000005 && btcTotal.toDouble() < 0.0012) {
                                // Stores the full BNB value; the 98% estimate is applied later in
                                // `refreshCheck`.
                                it.transferAmount = bnbTotal.toPlainString()
                                convertList.add(it)
                            }
                        }
                        // Replaces the adapter's rows; the list or the empty view is then shown
                        // depending on whether any rows passed.
                        adapter?.setData(convertList)
                        if (convertList.isNotEmpty()) {
                            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
                        } else {
                            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                            findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                        }
                    } else {
                        // A null or empty balance response shows the empty view.
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * Supplies the layout that `init` looks up views in.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_binance_convert
    }
}

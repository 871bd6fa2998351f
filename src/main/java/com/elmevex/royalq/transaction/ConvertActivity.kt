/*
 * Lets the user pick coin balances on one exchange and sell them for USDT in a single request.
 * init shows a reminder dialog, reads the exchange from the intent and the last balance-refresh
 * time from per-user storage, then chains symbols, exchangeBalance and the adapter: symbols yields
 * base assets, exchangeBalance prices them and lists those worth more than 10 USDT. Each selection
 * change runs refreshCheck, which updates the count, the confirm button and the estimated USDT
 * after a per-exchange ratio. Confirm truncates each free balance to the pair's quantity precision
 * and posts it through convertAssets, which records the convert time and closes the screen on
 * success.
 */
package com.elmevex.royalq.transaction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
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
import com.elmevex.royalq.dialog.ReminderDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.binance.module.BinanceAccount
import com.elmevex.royalq.module.ExchangeBalanceBean
import com.elmevex.royalq.module.SellRequest
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.transaction.adapter.ConvertAdapter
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
import java.util.Locale

/**
 * State shared across the flow is the exchange name, the adapter holding checked balances, and the
 * time of the last network balance refresh.
 */
class ConvertActivity : BaseSwipeActivity() {


    /**
     * Replaced in init by the intent extra; it picks the storage keys, the fee ratio and the
     * exchange parameter of every API call.
     */
    var exchange = "binance"
    private var adapter: ConvertAdapter? = null
    /**
     * Milliseconds since epoch; loaded in init, compared in exchangeBalance against a 10 minute
     * window, and updated there after a network fetch.
     */
    private var lastNetExchangeUpdate = 0L

    override fun getLayoutId(): Int {
        return R.layout.activity_convert
    }

    override fun init(savedInstanceState: Bundle?) {

        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // The numbered two-line text is shown before any data loads; cancelling the dialog
        // finishes the activity (see showReminderDialog).
        val message = "1. ${getString(R.string.covert_desc_1)}\n2. ${getString(R.string.covert_desc_2)}"
        showReminderDialog(message)

        // A missing extra, or a null intent, falls back to binance.
        exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"



        // With no user bean the store is opened with an empty id, so reads and writes still go to
        // one shared store.
        val userId = UserInfo.getInstance().getUserBean()?.getId() ?: ""
        // These keys must match the ones written in exchangeBalance's doFinally; any unknown
        // exchange shares the binance key.
        val spKeyBalanceTime =
                when (exchange) {
                    "binance" -> {
                        "sp_binance_balance_time"
                    }
                    "huobi" -> {
                        "sp_huobi_balance_time"
                    }
                    "coinbasepro" -> {
                        "sp_coinbase_balance_time"
                    }
                    "kraken" -> {
                        "sp_kraken_balance_time"
                    }
                    "indodax" -> {
                        "sp_indodax_balance_time"
                    }
                    else -> "sp_binance_balance_time"
                }
        lastNetExchangeUpdate = SPUtils.getInstance(userId).getLong(spKeyBalanceTime)


        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        val title = String.format(getString(R.string.convert_asset), "USDT")
        titleBar.setTitle(title)

        val tvConvertQty = findViewById<TextView>(R.id.tv_convert_qty)
        val qty = String.format(getString(R.string.convert_qty), "USDT")
        tvConvertQty.setText(qty)

        val tvCheckNum = findViewById<TextView>(R.id.tv_check_num)
        // Starts at zero checked items; refreshCheck rewrites it with the real count.
        val string = String.format(getString(R.string.check_num), 0)
        tvCheckNum.setText(string)

        val tvConvertArrive = findViewById<TextView>(R.id.tv_convert_arrive)
        tvConvertArrive.setText("0.00 USDT")

        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(this))
        adapter = ConvertAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)

        // The adapter calls this after a row toggle, passing whether every row is now checked, so
        // the select-all icon follows single-row changes.
        adapter?.setOnCheckClickListener(object : ConvertAdapter.OnCheckClickListener {
            override fun onCheck(isCheckAll: Boolean) {
                refreshCheck()
                if (isCheckAll) {
                    findViewById<TextView>(R.id.tv_check_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_select_selected),
                        null,
                        null,
                        null
                    )
                } else {
                    findViewById<TextView>(R.id.tv_check_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_select_unselected),
                        null,
                        null,
                        null
                    )
                }
            }
        })

        // The callback gets uppercase base assets, which are joined with commas, e.g.
        // ["ETH","LTC"] becomes "ETH,LTC". An empty list skips the balance request and shows the
        // empty view.
        symbols(true, addBlock = {
            if (it.isNotEmpty()) {
                val sb = StringBuilder()
                for (i in it.indices) {
                    sb.append(it[i])
                    if (i < it.size - 1) {
                        sb.append(",")
                    }
                }
                exchangeBalance(sb.toString())
            } else {
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            }
        })


        // adapter.checkAll() runs first, then refreshCheck, and only then is the adapter's
        // checkAll flag read, so the icon shows the state after the toggle.
        findViewById<TextView>(R.id.tv_check_all).setOnClickListener {

            adapter?.checkAll()

            refreshCheck()

            if (adapter?.checkAll == true) {
                findViewById<TextView>(R.id.tv_check_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_select_selected),
                    null,
                    null,
                    null
                )
            } else {
                findViewById<TextView>(R.id.tv_check_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_select_unselected),
                    null,
                    null,
                    null
                )
            }
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val checkList = adapter?.getCheckList()
            // Taps with nothing checked do nothing; refreshCheck also disables the button in that
            // case.
            if (checkList.isNullOrEmpty()) return@setOnClickListener

            val assets = ArrayList<SellRequest.DataBean>()
            for (i in 0 until checkList.size) {
                val balance = checkList[i]
                // Pair name is the asset upper-cased with the default locale plus USDT, e.g. "eth"
                // gives "ETHUSDT".
                val symbol = "${balance.asset!!.uppercase(Locale.getDefault())}USDT"
                //数量精度
                val qtyDigit = ExchangeInfo.getInstance().getQuantityDigits(exchange, symbol)
                // Rounding down means the sent quantity never exceeds the free balance, e.g. free
                // "0.123456" with 4 digits gives 0.1234.
                val bd = BigDecimal(balance.free).setScale(qtyDigit, RoundingMode.DOWN)
                assets.add(SellRequest.DataBean(symbol, bd))
            }
            convertAssets(assets)
        }

    }

    /**
     * The reminder's cancel path closes the screen, so a user who declines the notice never
     * reaches the asset list.
     */
    private fun showReminderDialog(message: String) {
        val reminderDialog = ReminderDialog(this, message, false)
        reminderDialog.setCancelCallback(object : ReminderDialog.CancelCallback {
            override fun callback() {
                finish()
            }
        })
        reminderDialog.show()
    }

    /**
     * Recomputes the checked count text, the confirm button's enabled state and the estimated USDT
     * received from the adapter's checked list.
     */
    private fun refreshCheck() {
        val checkList = adapter?.getCheckList()

        val tvCheckNum = findViewById<TextView>(R.id.tv_check_num)
        val string = String.format(getString(R.string.check_num), checkList?.size ?: 0)
        tvCheckNum.setText(string)

        findViewById<TextView>(R.id.tv_confirm).isEnabled = !checkList.isNullOrEmpty()

        var convertQty = BigDecimal("0")
        if (!checkList.isNullOrEmpty()) {
            for (i in checkList.indices) {
                val balance = checkList[i]
                // transferAmount is the USDT value set in exchangeBalance as last price times free
                // balance.
                convertQty = convertQty.add(BigDecimal(balance.transferAmount))
            }
        }
        // A zero total shows the fixed text instead of a formatted number.
        if (convertQty.toDouble() == 0.0) {
            findViewById<TextView>(R.id.tv_convert_arrive).setText("0.00 USDT")
        } else {
            //各交易所扣除手续费后的到账比例
            val bigArr = when (exchange) {
                "binance" -> BigDecimal("0.999")
                "huobi" -> BigDecimal("0.998")
                "coinbasepro" -> BigDecimal("0.995")
                "kraken" -> BigDecimal("0.995")
                "indodax" -> BigDecimal("0.995")
                else -> BigDecimal("0.999")
            }
            // The summed value times the ratio is formatted with at most 8 decimals, rounded down,
            // e.g. 25.5 on huobi gives 25.5 × 0.998 = 25.449 USDT.
            findViewById<TextView>(R.id.tv_convert_arrive).setText(
                "${OtherUtils.numberFormatLocalMax(
                    convertQty.multiply(bigArr).toPlainString(),
                    8,
                    RoundingMode.DOWN
                )} USDT"
            )
        }
    }

    /**
     * Sends the whole selection in one request; the loading dialog is dismissed in doFinally
     * whether the call succeeds or fails.
     */
    private fun convertAssets(assets: List<SellRequest.DataBean>) {
        showLoadingDialog()
        HttpManager.getApiService()
            .sellAssets(SellRequest(exchange, assets))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // Per-exchange key for the time of the last successful convert; coinbasepro
                    // maps to a "coinbase" key and unknown exchanges to the binance key.
                    val spKeyConvertTime =
                        when (exchange) {
                            "binance" -> {
                                "sp_binance_convert_time"
                            }
                            "huobi" -> {
                                "sp_huobi_convert_time"
                            }
                            "coinbasepro" -> {
                                "sp_coinbase_convert_time"
                            }
                            "kraken" -> {
                                "sp_kraken_convert_time"
                            }
                            "indodax" -> {
                                "sp_indodax_convert_time"
                            }
                            else -> "sp_binance_convert_time"
                        }

                    val userId = UserInfo.getInstance().getUserBean()?.getId() ?: ""
                    SPUtils.getInstance(userId).put(spKeyConvertTime, System.currentTimeMillis())

                    // The screen closes only after success; on failure it stays open with the
                    // selection intact.
                    showToast(this@ConvertActivity, getString(R.string.success))
                    finish()
                }
            })
    }


    /**
     * Loads every symbol of the current exchange and passes to addBlock the base assets not tied
     * to any started or holding pair. doFinally dismisses the dialog even when showLoading is
     * false.
     */
    fun symbols(
        showLoading: Boolean,
        addBlock: (addSymbols: List<String>) -> Unit
    ) {
        if (showLoading)
            showLoadingDialog()
        HttpManager.getApiService().symbols(exchange, null, "all", true, "all")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(t: MutableList<SymbolsBean>?, total: Int) {
                    // First pass collects base assets of open pairs that are started or hold a
                    // positive tradeQty; these are excluded from conversion.
                    val filterSymbols = ArrayList<String?>()
                    if (t != null) {
                        for (s in t) {
                            if (s.status == "open" && (s.setStatus == "start" || (s.tradeQty.isNotEmpty() && s.tradeQty.toDouble() > 0))) {
                                val exchangeSymbol =
                                    ExchangeInfo.getInstance().getExchangeSymbol(exchange, s.symbol)
                                val baseAsset = ExchangeInfo.getInstance()
                                    .getSymbolBaseAsset(exchangeSymbol, s.symbol)
                                // Each asset enters the excluded list once even when several pairs
                                // share it.
                                if (!filterSymbols.contains(baseAsset)) {
                                    filterSymbols.add(baseAsset)
                                }
                            }
                        }
                    }

                    // Second pass takes pairs that are not started and have an empty or zero
                    // tradeQty, whatever their status, and keeps base assets absent from the
                    // excluded list. E.g. if ETHUSDT is started and ETHBTC is idle, ETH is
                    // excluded.
                    val addSymbols = ArrayList<String>()
                    if (t != null) {
                        for (bean in t) {
                            if (bean.setStatus != "start" && (bean.tradeQty.isNullOrEmpty() || bean.tradeQty.toDouble() == 0.0)) {
                                val exchangeSymbol =
                                    ExchangeInfo.getInstance()
                                        .getExchangeSymbol(exchange, bean.symbol)
                                val baseAsset = ExchangeInfo.getInstance()
                                    .getSymbolBaseAsset(exchangeSymbol, bean.symbol)
                                Log.d("log_test", "${bean.symbol} -- $baseAsset")
                                // Exclusion compares the raw base asset, while duplicates are
                                // checked on the upper-cased form stored in addSymbols.
                                if (!filterSymbols.contains(baseAsset) && !addSymbols.contains(
                                        baseAsset?.uppercase(Locale.getDefault())
                                    )
                                ) {
                                    addSymbols.add(baseAsset!!.uppercase(Locale.getDefault()))
                                }
                            }
                        }
                    }

                    // Runs even when the response list is null, passing an empty list.
                    addBlock.invoke(addSymbols)
                }
            })
    }


    /**
     * Fetches balances for the comma-joined assets, prices each in USDT, and fills the adapter
     * with those worth more than 10 USDT.
     */
    private fun exchangeBalance(symbols: String) {
        showLoadingDialog()
        // Refresh from the exchange at most every 10 minutes, otherwise use cached balances
        val updateSource = if (System.currentTimeMillis() - lastNetExchangeUpdate > 10 * 60 * 1000) {
            "network"
        } else {
            "local"
        }
        // The window is 600000 ms; inside it "local" is sent and the fetch time is not touched.
        HttpManager.getApiService().exchangeBalance(exchange, symbols, updateSource)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // doFinally also runs on error, so a failed network fetch still stamps the refresh
                // time and the next load within 10 minutes asks for "local".
                if (updateSource == "network") {
                    lastNetExchangeUpdate = System.currentTimeMillis()
                    // Same key mapping as in init, so the next launch reads this timestamp back.
                    val spKey =
                        when (exchange) {
                            "binance" -> "sp_binance_balance_time"
                            "huobi" -> "sp_huobi_balance_time"
                            "coinbasepro" -> "sp_coinbase_balance_time"
                            "kraken" -> "sp_kraken_balance_time"
                            "indodax" -> "sp_indodax_balance_time"
                            else -> "sp_binance_balance_time"
                        }
                    val userId = UserInfo.getInstance().getUserBean()?.getId() ?: ""
                    SPUtils.getInstance(userId).put(spKey, lastNetExchangeUpdate)
                }
            }
            .subscribe(object : ResponseObserver<ExchangeBalanceBean?>() {
                override fun onSuccess(t: ExchangeBalanceBean?) {
                    val all = t?.all
                    // A null bean or empty list shows the empty view and leaves the adapter's data
                    // unchanged.
                    if (all.isNullOrEmpty()) {
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                        return
                    }
                    val balances = ArrayList<BinanceAccount.Balance>()
                    for (b in all) {
                        // Only positive free balances are kept; assets are upper-cased with
                        // Locale.ROOT so pair names do not depend on the device language.
                        if (!b.free.isNullOrEmpty() && b.free!!.toDouble() > 0) {
                            balances.add(
                                BinanceAccount.Balance(
                                    b.asset!!.uppercase(Locale.ROOT),
                                    b.free,
                                    b.locked
                                )
                            )
                        }
                    }
                    // Rows appear in alphabetical order of asset.
                    if (balances.size > 1) {
                        balances.sortBy { it.asset }
                    }

                    val assets = ArrayList<BinanceAccount.Balance>()



                    for (i in balances.indices) {
                        val account = balances[i]
                        val symbol = "${account.asset}USDT"
                        val exchangeMarket = ExchangeInfo.getInstance().getMarketBean(
                            exchange,
                            symbol
                        )

                        // Last price comes from the cached market data for asset plus USDT; a
                        // missing market gives a price of 0, so the asset falls below the
                        // threshold.
                        val rate = BigDecimal(exchangeMarket?.lastPrice ?: "0")

                        val convertQty = rate.multiply(BigDecimal(account.free))
                        // Only values above 10 USDT are listed, e.g. 0.05 ETH at 3000 is 150 and
                        // kept, 2 coins at 0.1 is 0.2 and dropped.
                        if (convertQty.toDouble() > 10) {
                            account.transferAmount = convertQty.toPlainString()
                            assets.add(account)
                        }
                    }

                    // Replaces the adapter's list; refreshCheck is not called here, so the count
                    // and estimate keep their previous text.
                    adapter?.setData(assets)

                    if (assets.isNotEmpty()) {
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
                    } else {
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                    }

                }
            })
    }

    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"

        /**
         * Launches the screen with the exchange in EXTRA_EXCHANGE, the value init reads back.
         */
        fun start(context: Context, exchange: String) {
            val intent = Intent(context, ConvertActivity::class.java)
            intent.putExtra(EXTRA_EXCHANGE, exchange)
            context.startActivity(intent)
        }
    }

}

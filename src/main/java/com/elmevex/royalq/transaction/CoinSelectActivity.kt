/*
 * Lets the user pick trading symbols for one exchange, limited to a set of quote assets, and
 * returns the picks to the caller. start packs the exchange, multi-select flag, quote list and
 * preselected symbols into an Intent, and init reads them back and wires the adapter. The list
 * comes from SystemCenter's per-exchange list, or from the API when that is empty; fetched results
 * are sorted, stored back with setSupportSymbolBeanList and shown. The title bar's right button
 * returns the adapter's selection with RESULT_OK.
 */
package com.elmevex.royalq.transaction

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.transaction.adapter.CoinSelectAdapter
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CoinSelectActivity : BaseActivity() {
    /**
     * Filtered symbols given to the adapter; refreshSymbolList creates it once, then clears and
     * refills the same list on later calls.
     */
    private var symbolList: MutableList<SupportSymbolBean>? = null

    /**
     * Chooses which SystemCenter list is read and is the API parameter; "binance" is used when no
     * exchange extra is given.
     */
    private var exchange: String = "binance"
    /**
     * Quote assets a symbol must trade against to be listed.
     */
    private var quotes = ArrayList<String>()

    private var adapter: CoinSelectAdapter? = null

    companion object {
        const val EXTRA_EXCHANGE = "EXTRA_EXCHANGE"
        const val EXTRA_MULTI = "EXTRA_MULTI"
        const val EXTRA_QUOTES = "EXTRA_QUOTES"
        const val EXTRA_SELECTED = "EXTRA_SELECTED"

        /**
         * The caller reads the picks in onActivityResult for requestCode, under EXTRA_SELECTED; a
         * null symbols list means nothing starts selected.
         */
        fun start(activity: Activity, exchange: String, requestCode: Int, quotes:ArrayList<String>, symbols:ArrayList<String>? = null, multi: Boolean? = false) {
            val intent = Intent(activity, CoinSelectActivity::class.java)
            intent.putExtra(EXTRA_EXCHANGE, exchange)
            intent.putExtra(EXTRA_MULTI, multi)
            intent.putStringArrayListExtra(EXTRA_QUOTES, quotes)
            intent.putStringArrayListExtra(EXTRA_SELECTED, symbols)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_coin_select
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        CoinSelectActivity@this.setStatusBarMode(this, true)

        exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"
        var list = intent?.getStringArrayListExtra(EXTRA_SELECTED)
        // Nullable because of intent?, and passed to the adapter as it is.
        var multi = intent?.getBooleanExtra(EXTRA_MULTI, false)

        quotes = intent?.getStringArrayListExtra(EXTRA_QUOTES) ?: ArrayList()
        // With no quotes, every symbol would be filtered out, so an empty or missing list becomes
        // ["USDT"].
        if (quotes.isEmpty()) {
            quotes.add("USDT")
        }

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        adapter = CoinSelectAdapter(this, list, multi)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        var supportSymbolList: List<SupportSymbolBean>? = null
        // An exchange not named here leaves supportSymbolList null, which sends init to the
        // network fetch.
        when (exchange) {
            "binance" -> {
                supportSymbolList = SystemCenter.getInstance().binanceSupportSymbolList
            }
            "coinbasepro" -> {
                supportSymbolList = SystemCenter.getInstance().coinbaseSupportSymbolList
            }
            "huobi" -> {
                supportSymbolList = SystemCenter.getInstance().huobiSupportSymbolList
            }
            "kraken" -> {
                supportSymbolList = SystemCenter.getInstance().krakenSupportSymbolList
            }
            "indodax" -> {
                supportSymbolList = SystemCenter.getInstance().indodaxSupportSymbolList
            }
        }

        if (supportSymbolList.isNullOrEmpty()) {
            getSupportSymbols()
        }
        else {
            refreshSymbolList(supportSymbolList)
        }

        findViewById<TitleBar>(R.id.title_bar).setOnRightClickListener(object : TitleBar.OnRightTextClickListener {
            override fun onRightTextClick() {
                // If the adapter is gone or has no selection list, the result extra holds null.
                var symbols = adapter?.selectedList
                val intent = Intent()
                intent.putStringArrayListExtra(EXTRA_SELECTED, symbols)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    private fun getSupportSymbols() {
        // doFinally dismisses the dialog after success, error or disposal; bindToLifecycle ties
        // the request to this activity, and observeOn puts onSuccess on the main thread so it can
        // touch views.
        showLoadingDialog()
        HttpManager.getApiService().getSupportSymbols(exchange)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<SupportSymbolBean>() {
                    override fun onSuccess(t: List<SupportSymbolBean>?, total: Int) {
                        var list: java.util.ArrayList<SupportSymbolBean>? = null
                        // A null or empty response leaves list null, which is still stored and
                        // then clears the shown list.
                        if (t.isNullOrEmpty()) {

                        }
                        else {
                            list = ArrayList(t)
                        }
                        // Sort by symbol first, then (stable) by sort value descending
                        if (list != null && list.size > 1) {
                            // Because the second sort is stable, the result is sort descending
                            // with ties by symbol ascending: (BTCUSDT,5), (ADAUSDT,5), (ETHUSDT,9)
                            // becomes ETHUSDT, ADAUSDT, BTCUSDT.
                            list.sortWith(SymbolAscComparator())
                        }
                        if (list != null && list.size > 1) {
                            list.sortWith(SortDescComparator())
                        }
                        SystemCenter.getInstance().setSupportSymbolBeanList(exchange, list)
                        refreshSymbolList(list)
                    }
                })
    }

    private fun refreshSymbolList(t: List<SupportSymbolBean>?) {
        if (symbolList == null) {
            symbolList = ArrayList()
        }
        else {
            symbolList?.clear()
        }

        t?.forEach {
            // The bean's quote asset is derived through ExchangeInfo and matched against quotes by
            // exact string equality; break adds each bean at most once even if quotes repeats a
            // value.
            val symbol = ExchangeInfo.getInstance().getSymbolQuoteAsset(ExchangeInfo.getInstance().getExchangeSymbol(exchange, it.symbol), it.symbol)
            for (quote in quotes) {
                if (quote == symbol) {
                    symbolList?.add(it)
                    break
                }
            }
        }
        // The adapter gets the whole filtered list each time, even when it is empty.
        adapter?.setData(symbolList)
    }
}

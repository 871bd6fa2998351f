/*
 * Edits and submits a SyncRequest with per-quote first amounts, a strategy count, a double-open
 * flag and a comma-joined symbol blacklist. `init` wires the views, optionally fetches a profit
 * rate for `userId`, and calls `getMineSyncSet` to load the logged-in user's saved settings into
 * `firstAmountList` and `selectedSymbols`. Quote and coin pickers return through
 * `onActivityResult`, which rebuilds those two lists; removing a quote also prunes symbols ending
 * in it. The confirm button checks each amount against an exchange minimum (Binance first, then
 * the current exchange) and the count, then posts the request and closes on success.
 */
package com.elmevex.royalq.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.CoinGridAdapter
import com.elmevex.royalq.circle.adapter.FirstAmountEditAdapter
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.QuoteOptionBean
import com.elmevex.royalq.module.SyncRequest
import com.elmevex.royalq.module.SyncSetBean
import com.elmevex.royalq.transaction.CoinSelectActivity
import com.elmevex.royalq.transaction.QuoteSelectActivity
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EditTextWatcher
import com.elmevex.royalq.widget.NoScrollGridView
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class StrategySyncActivity : BaseSwipeActivity() {

    /**
     * Exchange key used for suggested amounts, quote minimums, the pickers and both API calls;
     * falls back to "binance" when the intent has none.
     */
    private var exchange: String = "binance"
    /**
     * Taken from the intent and used for the rate lookup and the submitted request, while
     * `getMineSyncSet` queries with the logged-in user's id instead.
     */
    private var userId: String? = null

    /**
     * One row per quote; the "USDT" row is split out on confirm as the top-level first amount. It
     * is cleared and refilled in place rather than replaced, so the same instance is what gets
     * handed to the adapter.
     */
    private val firstAmountList = ArrayList<QuoteOptionBean>()
    private var firstAmountEditAdapter: FirstAmountEditAdapter? = null
    private var coinAdapter: CoinGridAdapter? = null

    /**
     * Blacklisted symbols such as "BTCUSDT"; stays null until a coin-picker result or a saved
     * blacklist arrives. Rows are matched to quotes by name suffix.
     */
    private var selectedSymbols: ArrayList<String>? = null
    /**
     * Built on the first help tap and then reused, so its text lists the quotes and minimums as
     * they were at that first tap.
     */
    private var minNotionalDialog: AlertDialog? = null

    override fun getLayoutId(): Int = R.layout.activity_strategy_sync

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"
        userId = intent?.getStringExtra(EXTRA_USER)

        // With no rate passed in, the rate text is filled asynchronously from `getSyncSet`.
        val rate = intent?.getStringExtra(EXTRA_RATE)
        if (rate.isNullOrEmpty()) {
            getSyncSet()
        } else {
            findViewById<TextView>(R.id.tv_profit_rate).text = OtherUtils.percentNumberFormatLocal(rate)
        }

        firstAmountEditAdapter = FirstAmountEditAdapter(exchange, this)
        findViewById<RecyclerView>(R.id.recycler_first_amount).layoutManager = NoScrollLinearManager(this)
        findViewById<RecyclerView>(R.id.recycler_first_amount).adapter = firstAmountEditAdapter

        firstAmountEditAdapter!!.setOnItemClickListener(object : FirstAmountEditAdapter.OnItemClickListener {
            override fun onDoubtClick(quote: String) {
                if (minNotionalDialog == null) {
                    // When the exchange has no quote list, only the Binance USDT minimum is shown.
                    val data = SystemCenter.getInstance().getQuoteList(exchange)
                    val sb = StringBuilder()
                    if (data.isNullOrEmpty()) {
                        val minNotional = ExchangeInfo.getInstance().getQuoteMinNotional(
                            "binance", "USDT"
                        )
                        sb.append("\nUSDT: ${OtherUtils.stripTrailingZeros(minNotional) ?: ""} USDT")
                    } else {
                        for (item in data) {
                            // Prefers the Binance minimum and only queries the current exchange
                            // when that comes back empty; an empty result on both sides prints an
                            // empty amount.
                            val minNotionalStr = OtherUtils.stripTrailingZeros(
                                ExchangeInfo.getInstance().getQuoteMinNotional("binance", item.quote)
                            ) ?: ""
                            val minNotional = if (minNotionalStr.isEmpty()) {
                                OtherUtils.stripTrailingZeros(
                                    ExchangeInfo.getInstance().getQuoteMinNotional(exchange, item.quote)
                                ) ?: ""
                            } else {
                                minNotionalStr
                            }
                            sb.append("\n${item.quote}: $minNotional ${item.quote}")
                        }
                    }
                    minNotionalDialog = AlertDialog.Builder(this@StrategySyncActivity)
                        .setTitle(getString(R.string.tips))
                        .setMessage(getString(R.string.min_funds_desc) + sb)
                        .setPositiveButton(getString(R.string.ok), null)
                        .create()
                }
                minNotionalDialog!!.show()
            }

            // Removing a quote drops every blacklisted symbol ending in it, e.g. deleting "BTC"
            // from ["ETHBTC","BTCUSDT"] leaves ["BTCUSDT"]. The list is refilled in place so later
            // reads and the adapter see the same instance.
            override fun onItemDelete(quote: String) {
                if (!selectedSymbols.isNullOrEmpty()) {
                    val newList = ArrayList<String>()
                    for (s in selectedSymbols!!) {
                        if (!s.endsWith(quote)) {
                            newList.add(s)
                        }
                    }
                    selectedSymbols!!.clear()
                    selectedSymbols!!.addAll(newList)
                    coinAdapter?.setData(selectedSymbols)
                }
            }
        })
        // Placeholder USDT row at the suggested amount, shown until saved settings (if any)
        // replace the list in `getMineSyncSet`.
        val minNotional = SystemCenter.getInstance().getSuggestNotional(exchange, "USDT")
        firstAmountList.add(QuoteOptionBean("USDT", minNotional))
        firstAmountEditAdapter!!.setData(firstAmountList)

        coinAdapter = CoinGridAdapter(this, exchange)
        findViewById<NoScrollGridView>(R.id.grid_coin).adapter = coinAdapter

        // Runs alongside `getSyncSet` when no rate was passed, so two loading-dialog show/dismiss
        // pairs may overlap.
        getMineSyncSet()

        findViewById<TextView>(R.id.tv_add_quote).setOnClickListener {
            val list = ArrayList<String>()
            for (edit in firstAmountList) {
                list.add(edit.quote)
            }
            // The picker receives the quotes currently in the list; its result is handled in
            // `onActivityResult` under REQUEST_QUOTE.
            QuoteSelectActivity.start(this, exchange, REQUEST_QUOTE, list, true)
        }
        findViewById<TextView>(R.id.tv_add_black_coin).setOnClickListener {
            val list = ArrayList<String>()
            for (edit in firstAmountList) {
                list.add(edit.quote)
            }
            // Passes both the current quotes and current blacklist; the result replaces
            // `selectedSymbols` under REQUEST_COIN.
            CoinSelectActivity.start(this, exchange, REQUEST_COIN, list, selectedSymbols, true)
        }

        findViewById<ImageView>(R.id.iv_sync_double).setOnClickListener {
            val iv = findViewById<ImageView>(R.id.iv_sync_double)
            // The toggled selected state is the double-open flag read when building the
            // SyncRequest.
            iv.isSelected = !iv.isSelected
        }

        val edtStrategyCount = findViewById<EditText>(R.id.edt_strategy_count)
        // Picks one stroked background for a non-zero count and the other for empty or zero,
        // updating on every keystroke.
        edtStrategyCount.addTextChangedListener(EditTextWatcher(edtStrategyCount) { _, editable ->
            if (!editable.isNullOrEmpty() && editable.toString().toInt() != 0) {
                findViewById<LinearLayout>(R.id.layout_strategy_count)
                    .setBackgroundResource(R.drawable.bg_stroke_07b53b_corner_8_bg2_shape)
            } else {
                findViewById<LinearLayout>(R.id.layout_strategy_count)
                    .setBackgroundResource(R.drawable.bg_stroke_fb6120_corner_8_bg2_shape)
            }
        })
        // Losing focus with a positive count switches to the unstroked background; gaining focus
        // always shows the fb6120 stroke.
        findViewById<EditText>(R.id.edt_strategy_count).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val strategyCount = findViewById<EditText>(R.id.edt_strategy_count).text.toString()
                if (strategyCount.isNotEmpty() && strategyCount.toInt() > 0) {
                    findViewById<LinearLayout>(R.id.layout_strategy_count)
                        .setBackgroundResource(R.drawable.bg_corner_8_bg2_shape)
                }
            } else {
                findViewById<LinearLayout>(R.id.layout_strategy_count)
                    .setBackgroundResource(R.drawable.bg_stroke_fb6120_corner_8_bg2_shape)
            }
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Repeated taps within `isFastClick`'s window are ignored.
            if (OtherUtils.isFastClick()) return@setOnClickListener

            val quoteOptionList = ArrayList<QuoteOptionBean>()
            var firstAmount = "0"
            var isContainsUsdt = false
            // USDT goes to the top-level amount and the rest to `quoteOptionList`; without a USDT
            // row `firstAmount` stays "0" and the USDT check below is skipped.
            for (edit in firstAmountList) {
                if (edit.quote == "USDT") {
                    isContainsUsdt = true
                    firstAmount = edit.firstAmount
                } else {
                    quoteOptionList.add(edit)
                }
            }
            if (isContainsUsdt) {
                // Only used for the toast text; the check itself is done by `isFirstAmountError`
                // with the same Binance-first lookup.
                val usdtMin = OtherUtils.stripTrailingZeros(
                    ExchangeInfo.getInstance().getQuoteMinNotional("binance", "USDT")
                ) ?: "0"
                if (isFirstAmountError(firstAmount, "USDT")) {
                    showToast(
                        this@StrategySyncActivity,
                        String.format(
                            resources.getString(R.string.first_amount_min),
                            usdtMin, "USDT"
                        )
                    )
                    return@setOnClickListener
                }
            }

            // Stops at the first quote below its minimum and names that minimum and quote in the
            // toast, using the same Binance-then-exchange fallback.
            for (edit in quoteOptionList) {
                if (isFirstAmountError(edit.firstAmount, edit.quote)) {
                    var quoteMin = OtherUtils.stripTrailingZeros(
                        ExchangeInfo.getInstance().getQuoteMinNotional("binance", edit.quote)
                    ) ?: ""
                    if (quoteMin.isEmpty()) {
                        quoteMin = OtherUtils.stripTrailingZeros(
                            ExchangeInfo.getInstance().getQuoteMinNotional(exchange, edit.quote)
                        ) ?: "0"
                    }
                    showToast(
                        this@StrategySyncActivity,
                        String.format(
                            resources.getString(R.string.first_amount_min),
                            quoteMin, edit.quote
                        )
                    )
                    return@setOnClickListener
                }
            }

            val strategyCount = findViewById<EditText>(R.id.edt_strategy_count).text.toString().trim()
            // A count of empty or zero or less blocks submission; the value is sent as an Int.
            if (strategyCount.isEmpty() || strategyCount.toInt() <= 0) {
                showToast(this@StrategySyncActivity, resources.getString(R.string.strategy_count_min))
                return@setOnClickListener
            }
            // Joined in list order, upper-cased, comma-separated: ["btcusdt","ethbtc"] gives
            // "BTCUSDT,ETHBTC". Stays null when nothing is selected, so no blacklist string is
            // sent.
            var blacklist: StringBuilder? = null
            if (!selectedSymbols.isNullOrEmpty()) {
                blacklist = StringBuilder()
                for (i in selectedSymbols!!.indices) {
                    blacklist.append(selectedSymbols!![i].uppercase(Locale.getDefault()))
                    if (i < selectedSymbols!!.size - 1) {
                        blacklist.append(",")
                    }
                }
            }
            // Null when only the USDT row exists, so the request carries just the top-level
            // amount.
            var quoteOptions: ArrayList<SyncRequest.QuoteRequest>? = null
            if (quoteOptionList.isNotEmpty()) {
                quoteOptions = ArrayList()
                for (option in quoteOptionList) {
                    quoteOptions.add(
                        SyncRequest.QuoteRequest(option.quote, option.firstAmount.toDouble())
                    )
                }
            }
            // Argument order is user, the literal "fan" and "open", exchange, USDT amount, count,
            // double-open flag, blacklist, other quotes.
            val syncRequest = SyncRequest(
                userId, "fan", "open", exchange,
                firstAmount.toDouble(), strategyCount.toInt(),
                findViewById<ImageView>(R.id.iv_sync_double).isSelected, blacklist?.toString(), quoteOptions
            )
            startSync(syncRequest)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_COIN && resultCode == RESULT_OK && data != null) {
            // Replaces the field with the list object from the result instead of refilling the old
            // one.
            selectedSymbols = data.getStringArrayListExtra("EXTRA_SELECTED")
            coinAdapter?.setData(selectedSymbols)
        } else if (requestCode == REQUEST_QUOTE && resultCode == RESULT_OK && data != null) {
            // Rebuilds rows in picker order, keeping existing rows (with their edited amounts) for
            // quotes still chosen and adding new ones at the suggested amount. A null selection
            // empties the list.
            val selectedQuotes = data.getStringArrayListExtra("EXTRA_SELECTED")
            val newList = ArrayList<QuoteOptionBean>()
            if (selectedQuotes != null) {
                for (q in selectedQuotes) {
                    val existing = firstAmountList.find { it.quote == q }
                    if (existing != null) {
                        newList.add(existing)
                    } else {
                        newList.add(QuoteOptionBean(q, SystemCenter.getInstance().getSuggestNotional(exchange, q)))
                    }
                }
            }
            firstAmountList.clear()
            firstAmountList.addAll(newList)
            firstAmountEditAdapter?.setData(firstAmountList)
            // Keeps only symbols whose suffix matches a remaining quote, e.g. quotes [USDT] with
            // symbols [BTCUSDT, ETHBTC] leaves [BTCUSDT].
            if (!selectedSymbols.isNullOrEmpty()) {
                val newSymbols = ArrayList<String>()
                for (symbol in selectedSymbols!!) {
                    for (option in newList) {
                        if (symbol.endsWith(option.quote)) {
                            newSymbols.add(symbol)
                            break
                        }
                    }
                }
                selectedSymbols!!.clear()
                selectedSymbols!!.addAll(newSymbols)
                coinAdapter?.setData(selectedSymbols)
            }
        }
    }

    // Falls back to the current exchange's minimum when Binance has none for this quote.
    private fun isFirstAmountError(firstAmount: String?, quote: String): Boolean {
        // The Binance value is compared numerically without trimming; only an empty result
        // triggers the exchange lookup, and "0" is used when that is empty too.
        var minNotional = ExchangeInfo.getInstance().getQuoteMinNotional("binance", quote) ?: ""
        if (minNotional.isEmpty()) {
            minNotional = OtherUtils.stripTrailingZeros(
                ExchangeInfo.getInstance().getQuoteMinNotional(exchange, quote)
            ) ?: "0"
        }
        // Empty or a lone "." counts as an error before parsing; otherwise it is a numeric
        // comparison, e.g. amount "5" against minimum "10" is an error, "10" is not.
        return firstAmount.isNullOrEmpty() || firstAmount == "." || firstAmount.toDouble() < minNotional.toDouble()
    }

    /**
     * Looks up settings for `userId` and only uses the first item's rate for the profit-rate text;
     * an empty result leaves the text unchanged.
     */
    private fun getSyncSet() {
        showLoadingDialog()
        HttpManager.getApiService()
            .getSyncSet(userId, exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SyncSetBean>() {
                override fun onSuccess(t: List<SyncSetBean>?, total: Int) {
                    if (!t.isNullOrEmpty()) {
                        val syncSetBean = t[0]
                        findViewById<TextView>(R.id.tv_profit_rate).text = OtherUtils.percentNumberFormatLocal(syncSetBean.rate)
                    }
                }
            })
    }

    /**
     * Same endpoint as `getSyncSet` but for the logged-in user, and it overwrites the amount rows,
     * count, double-open flag and blacklist with the saved values.
     */
    private fun getMineSyncSet() {
        showLoadingDialog()
        HttpManager.getApiService()
            .getSyncSet(UserInfo.getInstance().userBean?.id, exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SyncSetBean>() {
                override fun onSuccess(t: List<SyncSetBean>?, total: Int) {
                    if (!t.isNullOrEmpty()) {
                        val syncSetBean = t[0]
                        firstAmountList.clear()
                        // An empty or "0" saved amount falls back to the suggested notional, so
                        // the USDT row is never shown with 0.
                        val usdtAmount = if (syncSetBean.firstAmount.isNotEmpty() && syncSetBean.firstAmount != "0") {
                            syncSetBean.firstAmount
                        } else {
                            SystemCenter.getInstance().getSuggestNotional(exchange, "USDT")
                        }
                        firstAmountList.add(QuoteOptionBean("USDT", usdtAmount))
                        val quoteOption = syncSetBean.quoteOption
                        if (quoteOption != null) {
                            for (option in quoteOption) {
                                // Rewrites each returned option object in place with the same
                                // empty-or-"0" fallback, then adds it after the USDT row.
                                option.firstAmount = if (option.firstAmount.isNotEmpty() && option.firstAmount != "0") {
                                    option.firstAmount
                                } else {
                                    SystemCenter.getInstance().getSuggestNotional(exchange, option.quote)
                                }
                                firstAmountList.add(option)
                            }
                        }
                        firstAmountEditAdapter?.setData(firstAmountList)
                        // The count field is left untouched when the saved count is empty or "0".
                        if (syncSetBean.num.isNotEmpty() && syncSetBean.num != "0") {
                            findViewById<EditText>(R.id.edt_strategy_count).setText(syncSetBean.num)
                        }
                        findViewById<ImageView>(R.id.iv_sync_double).isSelected = syncSetBean.syncOpenDouble
                        val blacklist = syncSetBean.blacklist
                        if (!blacklist.isNullOrEmpty()) {
                            // Split on "," to reverse the comma join used on confirm; the field is
                            // created if still null and refilled in place.
                            val list = blacklist.split(",")
                            if (selectedSymbols == null) {
                                selectedSymbols = ArrayList()
                            }
                            selectedSymbols!!.clear()
                            selectedSymbols!!.addAll(list)
                            coinAdapter?.setData(selectedSymbols)
                        }
                    }
                }
            })
    }

    /**
     * The confirm button stays disabled while the request runs and is re-enabled in `doFinally`,
     * whatever the outcome. On success a toast is shown and the screen closes.
     */
    private fun startSync(syncRequest: SyncRequest) {
        showLoadingDialog()
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        HttpManager.getApiService()
            .syncSet(syncRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@StrategySyncActivity, resources.getString(R.string.set_success))
                    finish()
                }
            })
    }

    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"
        const val EXTRA_USER = "extra_user"
        const val EXTRA_RATE = "extra_rate"
        const val REQUEST_COIN = 100
        const val REQUEST_QUOTE = 101

        /**
         * Packs exchange, user id and optional profit rate into the extras read in `init`; a null
         * or empty rate makes the screen fetch it.
         */
        fun start(context: Context, exchange: String, userId: String?, profitRate: String?) {
            val intent = Intent(context, StrategySyncActivity::class.java)
            intent.putExtra(EXTRA_EXCHANGE, exchange)
            intent.putExtra(EXTRA_USER, userId)
            intent.putExtra(EXTRA_RATE, profitRate)
            context.startActivity(intent)
        }
    }
}

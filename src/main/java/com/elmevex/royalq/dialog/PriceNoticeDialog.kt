/*
 * Shows one price-alert notification as a dialog, built from a map of loosely typed fields. The
 * init block inflates the layout, turns the exchange and symbol into a display pair and a price
 * precision, then picks one of five fill methods from the type, cType and scene keys. Each fill
 * method first sets which text rows are visible: either one single-line row, or some of the three
 * detail rows. It then writes the title and those rows from formatted string resources. The init
 * block then sets the time and button handlers, and onCreate sizes the window.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.transaction.StrategyDetailsActivity
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.util.OtherUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Keys read from map are exchange, symbol, type, cType, scene, created, price, triVal, diff and
 * triRate. Every numeric key except created falls back to 0.0 when it is absent. created must be
 * present as a Long, because it is cast without a null check.
 */
class PriceNoticeDialog(val mContext: Context, val map: Map<String, Any?>) :
    Dialog(mContext, R.style.Dialog) {

    init {
        // The content view is added here, in the constructor, so the findViewById calls below
        // already find views before onCreate runs; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_price_notice, null),
            FrameLayout.LayoutParams(-1, -2)
        )
        val exchange = map["exchange"] as String?
        val symbol = map["symbol"] as String?
        val symbolInfo = ExchangeInfo.instance.getExchangeSymbol(exchange, symbol)
        // The base and quote assets are only used to build the display name and the unit text
        // shown after each price.
        val baseAsset = ExchangeInfo.instance.getSymbolBaseAsset(symbolInfo, symbol)
        val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(symbolInfo, symbol)
        // priceDigits is passed to every numberFormatLocal call for prices and amounts, but not to
        // the percentage formatting.
        val priceDigits = ExchangeInfo.instance.getPriceDigits(exchange, symbol)
        // If either asset is null or empty, the raw symbol is shown and must be non-null because
        // of the !!. Otherwise the assets are upper-cased and joined, so base "btc" and quote
        // "usdt" become "BTC/USDT".
        val symbolVal = if (baseAsset.isNullOrEmpty() || quoteAsset.isNullOrEmpty())
            symbol!!
        else
            baseAsset.uppercase(Locale.getDefault()) + "/" + quoteAsset.uppercase(Locale.getDefault())
        val exchangeName = AppUtil.getExchangeStr(mContext, exchange)
        val type = map["type"] as String?
        val cType = map["cType"] as String?
        val scene = map["scene"] as String?
        if (type == "priceLine" && cType == "diffVal") { // 涨跌价格提醒
            initPriceView(quoteAsset, exchangeName, symbolVal, priceDigits)
        } else if (type == "priceLine" && cType == "diffPercent") { // 涨跌幅提醒
            initPercentView(quoteAsset, exchangeName, symbolVal, priceDigits)
        } else if (type == "stare" && (scene == "48hHighest" || scene == "48hLowest")) { // 48小时新高、新低
            initHighLowView(quoteAsset, exchangeName, symbolVal, priceDigits)
        } else if (type == "stare" && scene == "Rapid") { // 急涨急跌
            initRapidView(quoteAsset, exchangeName, symbolVal, priceDigits)
        } else if (type == "stare" && (scene == "10Percent" || scene == "5Percent")) { // 涨跌幅
            initStarePercentView(quoteAsset, exchangeName, symbolVal, priceDigits)
        }
        // SimpleDateFormat.format treats the Long as epoch milliseconds and uses the device locale
        // and time zone.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        findViewById<TextView>(R.id.tv_time).text = simpleDateFormat.format(map["created"] as Long)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }
        // This button and tv_view do the same thing: they ignore rapid repeat taps and taps when
        // exchange or symbol is missing, and dismiss before opening the details screen.
        findViewById<TextView>(R.id.tv_trade).setOnClickListener {
            if (!OtherUtils.isFastClick() && !exchange.isNullOrEmpty() && !symbol.isNullOrEmpty()) {
                dismiss()
                StrategyDetailsActivity.start(mContext, exchange, symbol)
            }
        }
        findViewById<TextView>(R.id.tv_view).setOnClickListener {
            if (!OtherUtils.isFastClick() && !exchange.isNullOrEmpty() && !symbol.isNullOrEmpty()) {
                dismiss()
                StrategyDetailsActivity.start(mContext, exchange, symbol)
            }
        }
    }

    /**
     * Shows only the single trigger row. Going through toString() before BigDecimal keeps a Double
     * such as 0.1 as exactly 0.1 instead of its long binary expansion.
     */
    private fun initPriceView(
        quoteAsset: String?, exchangeName: String?, symbolVal: String?, priceDigits: Int,
    ) {
        findViewById<TextView>(R.id.tv_trigger_price).visibility = View.GONE
        findViewById<TextView>(R.id.tv_trigger_amount).visibility = View.GONE
        findViewById<TextView>(R.id.tv_last_price).visibility = View.GONE
        findViewById<TextView>(R.id.tv_trigger_price_single).visibility = View.VISIBLE
        val price = map["price"] as Number? ?: 0.0
        val priceTrigger = map["triVal"] as Number? ?: 0.0
        val curPrice = BigDecimal(price.toString())
        val triPrice = BigDecimal(priceTrigger.toString())
        // BigDecimal.compareTo returns only -1, 0 or 1. A trigger equal to the current price
        // counts as a fall: price 100 with triVal 105 reads as a rise, and triVal 100 reads as a
        // fall.
        if (triPrice.compareTo(curPrice) == 1) { // 价格大于当前价格为上涨
            findViewById<TextView>(R.id.tv_title).text =
                String.format(mContext.getString(R.string.raise_price_title), exchangeName, symbolVal)
            val str = String.format(
                mContext.getString(R.string.raise_price),
                OtherUtils.numberFormatLocal(triPrice.toPlainString(), priceDigits),
                quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_price_single).text = HtmlCompat.fromHtml(str, 0)
        } else { // 价格不大于当前价格为下跌
            findViewById<TextView>(R.id.tv_title).text =
                String.format(mContext.getString(R.string.fall_price_title), exchangeName, symbolVal)
            val str = String.format(
                mContext.getString(R.string.fall_price),
                OtherUtils.numberFormatLocal(triPrice.toPlainString(), priceDigits),
                quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_price_single).text = HtmlCompat.fromHtml(str, 0)
        }
    }

    /**
     * Uses the three detail rows: the percentage, the absolute move and the trigger price. The
     * title is the same for both directions, and only the row wording changes.
     */
    private fun initPercentView(
        quoteAsset: String?, exchangeName: String?, symbolVal: String?, priceDigits: Int,
    ) {
        findViewById<TextView>(R.id.tv_trigger_price).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_trigger_amount).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_last_price).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_trigger_price_single).visibility = View.GONE
        val price = map["price"] as Number? ?: 0.0
        val priceTrigger = map["triVal"] as Number? ?: 0.0
        val diff = map["diff"] as Number? ?: 0.0
        val curPrice = BigDecimal(price.toString())
        val triRate = BigDecimal(diff.toString())
        val triPrice = BigDecimal(priceTrigger.toString())
        findViewById<TextView>(R.id.tv_title).text =
            String.format(mContext.getString(R.string.raise_fall_title), exchangeName, symbolVal)
        // The direction comes from triVal against price, not from the sign of diff. That is why
        // diff is always shown as its absolute value.
        if (triPrice.compareTo(curPrice) == 1) { // 价格大于当前价格为上涨
            var str = String.format(
                mContext.getString(R.string.raise_rate),
                OtherUtils.percentNumberFormatLocal(triRate.abs().toPlainString()), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_price).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.raise_amount),
                OtherUtils.numberFormatLocal(triPrice.subtract(curPrice).toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_amount).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.raise_last_price),
                OtherUtils.numberFormatLocal(triPrice.toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_last_price).text = HtmlCompat.fromHtml(str, 0)
        } else { // 价格不大于当前价格为下跌
            var str = String.format(
                mContext.getString(R.string.fall_rate),
                OtherUtils.percentNumberFormatLocal(triRate.abs().toPlainString()), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_price).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.fall_amount),
                OtherUtils.numberFormatLocal(curPrice.subtract(triPrice).toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_amount).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.fall_last_price),
                OtherUtils.numberFormatLocal(triPrice.toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_last_price).text = HtmlCompat.fromHtml(str, 0)
        }
    }

    /**
     * Shows only the single trigger row with the trigger value. The constructor calls this only
     * for the 48hHighest and 48hLowest scenes, so exactly one branch runs.
     */
    private fun initHighLowView(
        quoteAsset: String?, exchangeName: String?, symbolVal: String?, priceDigits: Int,
    ) {
        findViewById<TextView>(R.id.tv_trigger_price).visibility = View.GONE
        findViewById<TextView>(R.id.tv_trigger_amount).visibility = View.GONE
        findViewById<TextView>(R.id.tv_last_price).visibility = View.GONE
        findViewById<TextView>(R.id.tv_trigger_price_single).visibility = View.VISIBLE
        val scene = map["scene"] as String?
        val priceTrigger = map["triVal"] as Number? ?: 0.0
        val triPrice = BigDecimal(priceTrigger.toString())
        if (scene == "48hHighest") {
            findViewById<TextView>(R.id.tv_title).text =
                String.format(mContext.getString(R.string.high_price_48h_title), exchangeName, symbolVal)
            val str = String.format(
                mContext.getString(R.string.high_price_48h),
                OtherUtils.numberFormatLocal(triPrice.toPlainString(), priceDigits), quoteAsset
            )
            // Set as a plain String, unlike the other methods, so HTML tags in these two resources
            // would show as text rather than be parsed.
            findViewById<TextView>(R.id.tv_trigger_price_single).text = str
        } else if (scene == "48hLowest") {
            findViewById<TextView>(R.id.tv_title).text =
                String.format(mContext.getString(R.string.low_price_48h_title), exchangeName, symbolVal)
            val str = String.format(
                mContext.getString(R.string.low_price_48h),
                OtherUtils.numberFormatLocal(triPrice.toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_price_single).text = str
        }
    }

    /**
     * Uses the percentage and last-price rows and hides the amount row. The direction here comes
     * from the sign of triRate rather than from comparing prices.
     */
    private fun initRapidView(
        quoteAsset: String?, exchangeName: String?, symbolVal: String?, priceDigits: Int,
    ) {
        findViewById<TextView>(R.id.tv_trigger_price).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_trigger_amount).visibility = View.GONE
        findViewById<TextView>(R.id.tv_last_price).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_trigger_price_single).visibility = View.GONE
        val triRate = map["triRate"] as Number? ?: 0.0
        val priceTrigger = map["triVal"] as Number? ?: 0.0
        val triPrice = BigDecimal(priceTrigger.toString())
        val rate = BigDecimal(triRate.toString())
        // A rate of exactly zero goes to the fall branch, which shows the absolute value and so
        // prints it unsigned.
        if (rate.toDouble() > 0) { // 上涨
            findViewById<TextView>(R.id.tv_title).text =
                String.format(mContext.getString(R.string.raise_rate_5min_title), exchangeName, symbolVal)
            var str = String.format(
                mContext.getString(R.string.raise_rate_5min),
                OtherUtils.percentNumberFormatLocal(rate.toPlainString(), null, RoundingMode.DOWN)
            )
            findViewById<TextView>(R.id.tv_trigger_price).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.raise_last_price),
                OtherUtils.numberFormatLocal(triPrice.toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_last_price).text = HtmlCompat.fromHtml(str, 0)
        } else {
            findViewById<TextView>(R.id.tv_title).text =
                String.format(mContext.getString(R.string.fall_rate_5min_title), exchangeName, symbolVal)
            var str = String.format(
                mContext.getString(R.string.fall_rate_5min),
                OtherUtils.percentNumberFormatLocal(rate.abs().toPlainString(), null, RoundingMode.DOWN)
            )
            findViewById<TextView>(R.id.tv_trigger_price).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.fall_last_price),
                OtherUtils.numberFormatLocal(triPrice.toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_last_price).text = HtmlCompat.fromHtml(str, 0)
        }
    }

    /**
     * Here triVal is taken as the price after the move, and triRate as the signed fraction moved,
     * since it is added to or subtracted from 1. The absolute amount is worked back from these two
     * values.
     */
    private fun initStarePercentView(
        quoteAsset: String?, exchangeName: String?, symbolVal: String?, priceDigits: Int,
    ) {
        findViewById<TextView>(R.id.tv_trigger_price).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_trigger_amount).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_last_price).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_trigger_price_single).visibility = View.GONE
        val triRate = map["triRate"] as Number? ?: 0.0
        val priceTrigger = map["triVal"] as Number? ?: 0.0
        val rate = BigDecimal(triRate.toString())
        val curPrice = BigDecimal(priceTrigger.toString())
        if (rate.toDouble() > 0) { // 上涨
            findViewById<TextView>(R.id.tv_title).text =
                String.format(mContext.getString(R.string.raise_rate_24h_title), exchangeName, symbolVal)
            var str = String.format(
                mContext.getString(R.string.raise_rate_24h),
                OtherUtils.percentNumberFormatLocal(rate.toPlainString(), null, RoundingMode.DOWN), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_price).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.raise_amount),
                OtherUtils.numberFormatLocal(
                    curPrice.subtract(curPrice.divide(BigDecimal("1").add(rate), 4, RoundingMode.DOWN)).toPlainString(),
                    priceDigits
                ), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_amount).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.raise_last_price),
                OtherUtils.numberFormatLocal(curPrice.toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_last_price).text = HtmlCompat.fromHtml(str, 0)
        } else {
            findViewById<TextView>(R.id.tv_title).text =
                String.format(mContext.getString(R.string.fall_rate_24h_title), exchangeName, symbolVal)
            // The fall branch shows |rate|, so -0.05 and 0.05 print the same percentage.
            var str = String.format(
                mContext.getString(R.string.fall_rate_24h),
                OtherUtils.percentNumberFormatLocal(rate.abs().toPlainString(), null, RoundingMode.DOWN), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_price).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.fall_amount),
                OtherUtils.numberFormatLocal(
                    curPrice.divide(BigDecimal("1").subtract(rate.abs()), 4, RoundingMode.DOWN)
                        .subtract(curPrice).toPlainString(), priceDigits
                ), quoteAsset
            )
            findViewById<TextView>(R.id.tv_trigger_amount).text = HtmlCompat.fromHtml(str, 0)
            str = String.format(
                mContext.getString(R.string.fall_last_price),
                OtherUtils.numberFormatLocal(curPrice.toPlainString(), priceDigits), quoteAsset
            )
            findViewById<TextView>(R.id.tv_last_price).text = HtmlCompat.fromHtml(str, 0)
        }
    }

    /**
     * Window attributes are set here, after super.onCreate, so the dialog fills the screen width
     * and wraps its content height. The -1 and -2 match the layout params given to addContentView.
     * If there is no window, the safe calls skip this step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        params?.width = -1
        params?.height = -2
        window?.attributes = params
    }
}

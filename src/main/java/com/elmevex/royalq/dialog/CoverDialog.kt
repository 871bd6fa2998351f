/*
 * Shows a dialog for adding to an existing position: it displays the held quantity, average price
 * and cost from the SymbolsBean, the latest market price and the current profit rate, and lets the
 * user enter a buy price and a quote-asset amount as a limit order or switch to a market order.
 * One TextWatcher on both inputs recomputes the estimated new average price and position profit
 * rate. It reads the shared type and lastPrice fields, which the market toggle and
 * refreshLastPrice change. On confirm the inputs are checked, including against the minimum
 * notional from ExchangeInfo, the dialog closes and the Callback receives order type, price,
 * amount and a direction flag.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.util.DecimalValueFilter

import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Constructor values are read by both the init block and refreshLastPrice; symbolsBean may be
 * null, and its missing quantity or average price is then treated as "0".
 */
class CoverDialog(
    val mContext: Context,
    val exchange: String,
    val symbolsBean: SymbolsBean?,
    val symbol: ExchangeSymbol?,
    val callback: Callback
) : Dialog(mContext, R.style.Dialog) {
    /**
     * Latest market price as a plain string truncated to the price digit count; it stays "0" until
     * refreshLastPrice sets it, and it is the price used for market orders and for the coverDirect
     * comparison.
     */
    private var lastPrice = "0"
    /**
     * Either "LIMIT" or "MARKET"; the tv_type_market tap toggles it, and the watcher,
     * refreshLastPrice and the confirm handler read it.
     */
    private var type = "LIMIT"

    interface Callback {
        /**
         * price and amount are the raw strings from the inputs (or lastPrice in market mode), and
         * coverDirect is "1" or "0".
         */
        fun callback(type: String, price: String, amount: String, coverDirect: String)
    }

    init {
        LayoutInflater.from(context).apply {
            addContentView(
                inflate(R.layout.dialog_cover, null),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        findViewById<TextView>(R.id.tv_trigger_price).text = mContext.getString(
            R.string.trigger_price
        ) + " (" + mContext.getString(R.string.trigger_buy_tips) + ")"

        // Digit counts come from ExchangeInfo per exchange and symbol; priceDigit also limits the
        // displayed position cost and the new average estimate.
        val priceDigit = ExchangeInfo.instance.getPriceDigits(exchange, symbolsBean?.symbol)
        val quantityDigit = ExchangeInfo.instance.getQuantityDigits(exchange, symbolsBean?.symbol)
        val amountDigit = ExchangeInfo.instance.getAmountDigits(exchange, symbolsBean?.symbol)
        // Both inputs accept decimal numbers only and pass through DecimalValueFilter set to the
        // price and amount digit counts.
        findViewById<EditText>(R.id.edt_buy_price).inputType =
            (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        findViewById<EditText>(R.id.edt_buy_price).setFilters(arrayOf(DecimalValueFilter().setDigits(priceDigit)))
        findViewById<EditText>(R.id.edt_buy_amount).inputType =
            (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        findViewById<EditText>(R.id.edt_buy_amount).setFilters(arrayOf(DecimalValueFilter().setDigits(amountDigit)))

        val baseAsset = ExchangeInfo.instance.getSymbolBaseAsset(symbol, symbolsBean?.symbol)
        val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(symbol, symbolsBean?.symbol)
        // Empty or missing values fall back to "0" so the BigDecimal constructions below don't
        // throw NumberFormatException.
        val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
        findViewById<TextView>(R.id.tv_qty).text = OtherUtils.numberFormatLocal(
            tradeQty,
            quantityDigit,
            RoundingMode.DOWN
        ) + " " + baseAsset
        val avgPrice = if (symbolsBean?.avgPrice.isNullOrEmpty()) "0" else symbolsBean!!.avgPrice
        findViewById<TextView>(R.id.tv_avg_price).text = OtherUtils.numberFormatLocal(
            avgPrice,
            priceDigit,
            RoundingMode.DOWN
        ) + " " + quoteAsset
        // Position cost in the quote asset, for example average 100 times quantity 2 gives 200;
        // the watcher captures this value, so refreshLastPrice doesn't change it.
        val m = BigDecimal(avgPrice)
        val n = BigDecimal(tradeQty)
        val amount = m.multiply(n)
        findViewById<TextView>(R.id.tv_amount).text = OtherUtils.numberFormatLocal(
            amount.toPlainString(),
            priceDigit,
            RoundingMode.DOWN
        ) + " " + quoteAsset

        // Fills lastPrice and the last-price and profit-rate views before any listener can read
        // lastPrice.
        refreshLastPrice()

        // Falls back to "USDT" when no quote asset is known.
        findViewById<TextView>(R.id.tv_asset).text =
            if (quoteAsset.isNotEmpty()) quoteAsset.uppercase(Locale.getDefault()) else "USDT"
        // Switching to MARKET copies lastPrice into the price field and hides it, which also fires
        // the watcher; switching back shows the field again, still holding that price.
        findViewById<TextView>(R.id.tv_type_market).setOnClickListener {
            // Taps that OtherUtils.isFastClick flags are ignored.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (type == "LIMIT") {
                type = "MARKET"
                findViewById<TextView>(R.id.tv_type_market).setBackgroundResource(R.drawable.bg_corner_4_005fde_shape)
                findViewById<TextView>(R.id.tv_type_market).setTextColor(ContextCompat.getColor(mContext, R.color.color_white))
                findViewById<EditText>(R.id.edt_buy_price).setText(BigDecimal(lastPrice).setScale(priceDigit, RoundingMode.DOWN).toPlainString())
                findViewById<EditText>(R.id.edt_buy_price).setSelection(findViewById<EditText>(R.id.edt_buy_price).text.length)
                findViewById<EditText>(R.id.edt_buy_price).visibility = View.GONE
                findViewById<TextView>(R.id.tv_market).visibility = View.VISIBLE
            } else {
                type = "LIMIT"
                findViewById<TextView>(R.id.tv_type_market).setBackgroundResource(R.drawable.bg_corner_4_bg2_shape)
                findViewById<TextView>(R.id.tv_type_market).setTextColor(ContextCompat.getColor(mContext, R.color.text_3))
                findViewById<EditText>(R.id.edt_buy_price).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_market).visibility = View.GONE
            }
        }
        // In limit mode, tapping the last price copies it into the price field, which fires the
        // watcher; in market mode the tap does nothing.
        findViewById<TextView>(R.id.tv_last_price).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (type == "LIMIT") {
                findViewById<EditText>(R.id.edt_buy_price).setText(BigDecimal(lastPrice).setScale(priceDigit, RoundingMode.DOWN).toPlainString())
                findViewById<EditText>(R.id.edt_buy_price).setSelection(findViewById<EditText>(R.id.edt_buy_price).text.length)
            }
        }
        val watcher = object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // In market mode the estimate uses lastPrice rather than the hidden field.
                val triggerPrice = if (type == "MARKET") lastPrice else findViewById<EditText>(R.id.edt_buy_price).text.toString().trim()
                val triggerQty = findViewById<EditText>(R.id.edt_buy_amount).text.toString().trim()
                // An empty, lone "." or zero price gives no estimate, so BigDecimal never parses
                // "" or ".".
                if (triggerPrice.isEmpty() || triggerPrice == "." || triggerPrice.toDouble() == 0.0) {
                    findViewById<TextView>(R.id.tv_profit_rate_estimate).text = "-"
                    findViewById<TextView>(R.id.tv_position_profit_rate_estimate).text = "-"
                } else {
                    // An empty or "." amount counts as 0, making the new average equal the current
                    // average truncated to priceDigit.
                    val buyAmount = if (triggerQty.isEmpty() || triggerQty == ".") BigDecimal("0") else BigDecimal(triggerQty)
                    // New average is (cost + amount) × price / (quantity × price + amount), total
                    // cost over total quantity; with cost 200, quantity 2, price 50 and amount 100
                    // it is 300 × 50 / 200 = 75.
                    val triggerPriceValue = BigDecimal(triggerPrice)
                    // Average price of the position after buying for the entered amount at the trigger price
                    val newAvgPrice = buyAmount.add(amount).multiply(triggerPriceValue).divide(triggerPriceValue.multiply(BigDecimal(tradeQty)).add(buyAmount), priceDigit, RoundingMode.DOWN)
                    // A zero or negative result shows "-" in both estimates.
                    if (newAvgPrice.toDouble() > 0) {
                        findViewById<TextView>(R.id.tv_profit_rate_estimate).text = newAvgPrice.stripTrailingZeros().toPlainString() + " $quoteAsset"
                        // Profit rate of the enlarged position at the trigger price
                        val rate = triggerPriceValue.subtract(newAvgPrice)
                            .multiply(BigDecimal(tradeQty).multiply(triggerPriceValue).add(buyAmount))
                            .divide(amount.add(buyAmount).multiply(triggerPriceValue), 4, RoundingMode.DOWN)
                        // Rate is (price − new average) × total quantity / total cost, kept to 4
                        // decimals; continuing the example, (50 − 75) × 4 / 300 gives -0.3333,
                        // formatted with 2 digits.
                        findViewById<TextView>(R.id.tv_position_profit_rate_estimate).text = OtherUtils.percentNumberFormatLocal(rate.stripTrailingZeros().toPlainString(), 2, RoundingMode.DOWN)
                    } else {
                        findViewById<TextView>(R.id.tv_profit_rate_estimate).text = "-"
                        findViewById<TextView>(R.id.tv_position_profit_rate_estimate).text = "-"
                    }
                }
            }
        }
        // Both inputs share one watcher, so a change to either recomputes both estimates.
        findViewById<EditText>(R.id.edt_buy_price).addTextChangedListener(watcher)
        findViewById<EditText>(R.id.edt_buy_amount).addTextChangedListener(watcher)

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val triggerPrice = if (type == "MARKET") lastPrice else findViewById<EditText>(R.id.edt_buy_price).text.toString().trim()
            // lastPrice is never empty, so this only stops an empty limit price.
            if (triggerPrice.isEmpty()) {
                showToast(mContext, mContext.getString(R.string.plz_trigger_price))
                return@setOnClickListener
            }
            val triggerQty = findViewById<EditText>(R.id.edt_buy_amount).text.toString().trim()
            if (triggerQty.isEmpty() || triggerQty == ".") {
                showToast(mContext, mContext.getString(R.string.plz_buy_qty))
                return@setOnClickListener
            }
            // Without a minimum notional from ExchangeInfo the limit is "0"; it is compared with
            // the entered quote amount, not a base quantity.
            val minAmount = ExchangeInfo.instance.getMinNotional(exchange, symbolsBean?.symbol) ?: "0"
            if (triggerQty.toDouble() < minAmount.toDouble()) {
                showToast(mContext, String.format(mContext.getString(R.string.min_amount_tips), OtherUtils.stripTrailingZeros(minAmount), quoteAsset))
                return@setOnClickListener
            }
            // The dialog closes before the callback runs.
            dismiss()
            // "1" only when the price is strictly above lastPrice; in market mode the price is
            // lastPrice itself, so it is always "0".
            val coverDirect = if (triggerPrice.toDouble() > lastPrice.toDouble()) "1" else "0"
            // A limit order at the current price is sent as a market order
            if (type != "MARKET" && triggerPrice.toDouble() == lastPrice.toDouble()) {
                callback.callback("MARKET", triggerPrice, triggerQty, coverDirect)
            } else {
                callback.callback(type, triggerPrice, triggerQty, coverDirect)
            }
        }
    }

    /**
     * Re-reads the latest price from ExchangeInfo's market bean, truncates it into lastPrice and
     * refreshes the last-price and profit-rate views; it can be called again while the dialog is
     * open to pick up a newer price.
     */
    fun refreshLastPrice() {
        val priceDigit = ExchangeInfo.instance.getPriceDigits(exchange, symbolsBean?.symbol)
        val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(symbol, symbolsBean?.symbol)
        val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
        val avgPrice = if (symbolsBean?.avgPrice.isNullOrEmpty()) "0" else symbolsBean!!.avgPrice
        val bean = ExchangeInfo.instance.getMarketBean(exchange, symbolsBean?.symbol)
        // A missing bean or price gives "0", which leads to the 0 profit-rate branch below.
        val price = bean?.lastPrice ?: "0"
        lastPrice = BigDecimal(price).setScale(priceDigit, RoundingMode.DOWN).toPlainString()
        findViewById<TextView>(R.id.tv_last_price).text = OtherUtils.numberFormatLocal(
            lastPrice,
            priceDigit
        ) + " " + quoteAsset
        val m = BigDecimal(avgPrice)
        val n = BigDecimal(tradeQty)
        val amount = m.multiply(n)
        if (lastPrice.toDouble() > 0) {
            val p = BigDecimal(lastPrice)
            val q = BigDecimal(avgPrice)
            // Profit rate is (last − average) × quantity / cost to 4 decimals, for example last
            // 110, average 100, quantity 2 gives 20 / 200 = 0.1; a zero cost gives 0 instead of
            // dividing.
            val c = p.subtract(q).multiply(n);
            val profitRate =
                if (amount.toDouble() == 0.0) BigDecimal("0") else c.divide(
                    amount,
                    4,
                    RoundingMode.DOWN
                );
            findViewById<TextView>(R.id.tv_profit_rate).text =
                OtherUtils.percentNumberFormatLocal(profitRate.toPlainString(), 2, RoundingMode.DOWN)
        } else {
            findViewById<TextView>(R.id.tv_profit_rate).text = OtherUtils.percentNumberFormatLocal("0")
        }

        // In market mode the hidden price field follows the new lastPrice, which also fires the
        // watcher.
        if (type == "MARKET") {
            findViewById<EditText>(R.id.edt_buy_price).setText(BigDecimal(lastPrice).setScale(priceDigit, RoundingMode.DOWN).toPlainString())
        }
    }

    /**
     * Stretches the dialog window to full width and lets its height follow the content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialogWindow = window
        val lp = dialogWindow?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = lp
    }
}

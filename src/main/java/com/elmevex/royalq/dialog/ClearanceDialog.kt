/*
 * Shows a dialog for selling all or part of a held position in one trading symbol, either at a
 * typed limit price or at the last market price. The constructor reads the position from the
 * symbol bean and the price and quantity digits from ExchangeInfo, fills in the display, and wires
 * listeners that keep the remaining-position value and estimated profit in step with the entered
 * price and quantity. The listeners share the order type and the last price, which
 * refreshLastPrice rewrites and which can be called again while the dialog is open. Confirm checks
 * the inputs against the exchange's minimum notional before passing type, price, quantity and two
 * flags to the Callback.
 */
package com.elmevex.royalq.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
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
 * When departLimit is below 5 the user can edit the sell quantity; otherwise the quantity row is
 * hidden and the whole tradeQty is sold.
 */
class ClearanceDialog(
    val mContext: Context,
    val exchange: String,
    val symbolsBean: SymbolsBean?,
    val symbol: ExchangeSymbol?,
    val departLimit: Int,
    val callback: Callback) : Dialog(mContext, R.style.Dialog) {

    /**
     * Holds "LIMIT" or "MARKET"; only the market button changes it, and the profit estimate,
     * confirm and callback all read it.
     */
    private var type = "LIMIT"
    /**
     * Set by refreshLastPrice to the market price cut down to the price digits; init calls
     * refreshLastPrice before any listener can read this value.
     */
    private var lastPrice = "0"

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_clearance, null)
        // The -1 values are MATCH_PARENT for both width and height.
        addContentView(contentView, FrameLayout.LayoutParams(-1, -1))
        if (departLimit < 5) {
            findViewById<LinearLayout>(R.id.ll_qty).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_qty).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_trigger_price).text = "${mContext.getString(R.string.trigger_price)} (${mContext.getString(R.string.trigger_sell_tips)})"

        // These digit counts are reused for the input filters, every formatted amount and each
        // setScale call below.
        val priceScale = ExchangeInfo.getInstance().getPriceDigits(exchange, symbolsBean?.symbol)
        val qtyScale = ExchangeInfo.getInstance().getQuantityDigits(exchange, symbolsBean?.symbol)
        findViewById<EditText>(R.id.edt_sell_price).apply {
            this.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // The price and amount fields each get a DecimalValueFilter set with their own digit
            // count.
            this.filters = arrayOf(DecimalValueFilter().setDigits(priceScale))
        }
        findViewById<EditText>(R.id.edt_sell_amount).apply {
            this.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            this.filters = arrayOf(DecimalValueFilter().setDigits(qtyScale))
        }

        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(symbol, symbolsBean?.symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(symbol, symbolsBean?.symbol)
        // A null or empty quantity becomes "0" because BigDecimal throws on an empty string, and
        // every calculation below builds BigDecimals from it.
        val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) {
            "0"
        } else {
            symbolsBean!!.tradeQty
        }
        findViewById<TextView>(R.id.tv_qty).text = "${OtherUtils.numberFormatLocal(tradeQty, qtyScale, RoundingMode.DOWN)} $baseAsset"

        val avgPrice = if (symbolsBean?.avgPrice.isNullOrEmpty()) {
            "0"
        } else {
            symbolsBean!!.avgPrice
        }
        findViewById<TextView>(R.id.tv_avg_price).text = "${OtherUtils.numberFormatLocal(avgPrice, priceScale, RoundingMode.DOWN)} $quoteAsset"

        // Position value is avgPrice times tradeQty, for example 2.5 × 4 = 10; remaining value
        // starts equal to it because nothing has been sold yet.
        val amount = BigDecimal(avgPrice).multiply(BigDecimal(tradeQty))
        findViewById<TextView>(R.id.tv_amount).text = "${OtherUtils.numberFormatLocal(amount.toPlainString(), priceScale, RoundingMode.DOWN)} $quoteAsset"
        findViewById<TextView>(R.id.tv_remaining_position_amount).text = "${OtherUtils.numberFormatLocal(amount.toPlainString(), priceScale, RoundingMode.DOWN)} $quoteAsset"

        // Runs while type is still "LIMIT", so it sets lastPrice and the profit rate but not the
        // clearance estimate.
        refreshLastPrice()

        if (baseAsset.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_asset).apply {
                this.text = baseAsset.uppercase(Locale.getDefault())
            }
        }

        findViewById<EditText>(R.id.edt_sell_price).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val s = findViewById<EditText>(R.id.edt_sell_price).text.toString()
                // A lone "." becomes "0." with the caret at the end; setText fires this watcher
                // again, which then runs the estimate with "0.".
                if (s == ".") {
                    findViewById<EditText>(R.id.edt_sell_price).apply {
                        this.setText("0.")
                        this.setSelection(findViewById<EditText>(R.id.edt_sell_price).text.length)
                    }
                }
                //清仓预估盈利
                calClearanceProfit(tradeQty, avgPrice, priceScale)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        findViewById<EditText>(R.id.edt_sell_amount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val sellQtyTemp = findViewById<EditText>(R.id.edt_sell_amount).text.toString().trim()
                // Returns after the rewrite because the setText call re-enters this watcher with
                // "0." and that pass does the normal work.
                if (sellQtyTemp == ".") {
                    findViewById<EditText>(R.id.edt_sell_amount).apply {
                        this.setText("0.")
                        this.setSelection(findViewById<EditText>(R.id.edt_sell_amount).text.length)
                    }
                    return
                }
                // tradeQty2 is the held quantity cut to the quantity digits, for example 1.23456
                // with 3 digits gives 1.234.
                val tradeQty2 = BigDecimal(tradeQty).setScale(qtyScale, RoundingMode.DOWN)
                //最大不能超过可卖数量
                if (sellQtyTemp.isNotEmpty() && sellQtyTemp.toDouble() > tradeQty.toDouble()) {
                    // An entry above the held amount is replaced by tradeQty2, for example typing
                    // 2 against 1.23456 gives "1.234"; the setText re-enters this watcher, where
                    // 1.234 is not above 1.23456, so the else branch then updates the totals.
                    findViewById<EditText>(R.id.edt_sell_amount).apply {
                        this.setText(tradeQty2.stripTrailingZeros().toPlainString())
                        this.setSelection(findViewById<EditText>(R.id.edt_sell_amount).text.length)
                    }
                } else {
                    val sellQtyTemp2 = if (sellQtyTemp.isEmpty()) BigDecimal("0") else BigDecimal(sellQtyTemp)
                    val remainingQty = BigDecimal(tradeQty).subtract(sellQtyTemp2)
                    // Checks against the truncated quantity so that selling 1.234 of 1.23456 shows
                    // zero remaining, while the value below uses the full quantity: avg 100, hold
                    // 1.23456, sell 1 gives 0.23456 × 100 = 23.456 before formatting.
                    if (tradeQty2.subtract(sellQtyTemp2).toDouble() <= 0.0) {
                        findViewById<TextView>(R.id.tv_remaining_position_amount).text =
                            "${OtherUtils.numberFormatLocal("0", priceScale, RoundingMode.DOWN)} $quoteAsset"
                    } else {
                        val positionAmount = BigDecimal(avgPrice).multiply(remainingQty)
                        findViewById<TextView>(R.id.tv_remaining_position_amount).text =
                            "${OtherUtils.numberFormatLocal(positionAmount.toPlainString(), priceScale, RoundingMode.DOWN)} $quoteAsset"
                    }
                    //清仓预估盈利
                    calClearanceProfit(tradeQty, avgPrice, priceScale)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        findViewById<TextView>(R.id.tv_type_market).setOnClickListener {
            // Ignores the tap when OtherUtils.isFastClick reports a repeated click.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (type == "LIMIT") {
                type = "MARKET"
                findViewById<TextView>(R.id.tv_type_market).apply {
                    this.setBackgroundResource(R.drawable.bg_corner_4_005fde_shape)
                    this.setTextColor(ContextCompat.getColor(mContext, R.color.color_white))
                }
                findViewById<EditText>(R.id.edt_sell_price).apply {
                    // Switching to market writes the last price into the hidden price field, so
                    // switching back to limit shows that price instead of the old entry.
                    this.setText(BigDecimal(lastPrice).setScale(priceScale, RoundingMode.DOWN).toPlainString())
                    this.setSelection(findViewById<EditText>(R.id.edt_sell_price).text.length)
                    this.visibility = View.GONE
                    this@ClearanceDialog.findViewById<TextView>(R.id.tv_market).visibility = View.VISIBLE
                }
            } else {
                type = "LIMIT"
                findViewById<TextView>(R.id.tv_type_market).apply {
                    this.setBackgroundResource(R.drawable.bg_corner_4_bg2_shape)
                    this.setTextColor(ContextCompat.getColor(mContext, R.color.color_555555))
                }
                findViewById<EditText>(R.id.edt_sell_price).apply {
                    this.visibility = View.VISIBLE
                    this@ClearanceDialog.findViewById<TextView>(R.id.tv_market).visibility = View.GONE
                }
            }
            //清仓预估盈利
            calClearanceProfit(tradeQty, avgPrice, priceScale)
        }
        findViewById<TextView>(R.id.tv_last_price).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Tapping the last price copies it into the price field only in limit mode; in market
            // mode the field is hidden and lastPrice is used directly.
            if (type == "LIMIT") {
                findViewById<EditText>(R.id.edt_sell_price).apply {
                    this.setText(BigDecimal(lastPrice).setScale(priceScale, RoundingMode.DOWN).toPlainString())
                    this.setSelection(findViewById<EditText>(R.id.edt_sell_price).text.length)
                }
            }
        }
        findViewById<RadioGroup>(R.id.rg_percentage).setOnCheckedChangeListener { _, checkedId ->
            val percentage = when (checkedId) {
                R.id.rb_25 -> {
                    "0.25"
                }
                R.id.rb_50 -> {
                    "0.5"
                }
                R.id.rb_75 -> {
                    "0.75"
                }
                else -> {
                    "1"
                }
            }
            // Example: hold 0.0375 at 50% with 3 quantity digits gives 0.01875, cut to 0.018; the
            // setText below fires the amount watcher, which refreshes the totals.
            val sellQty = BigDecimal(tradeQty).multiply(BigDecimal(percentage))
                .setScale(qtyScale, RoundingMode.DOWN)
            findViewById<EditText>(R.id.edt_sell_amount).apply {
                this.setText(sellQty.stripTrailingZeros().toPlainString())
                this.setSelection(findViewById<EditText>(R.id.edt_sell_amount).text.length)
            }
        }

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Starts as the whole position; the typed amount replaces it only when the quantity
            // row is shown.
            var sellQty = tradeQty
            val sellPrice = if (type == "MARKET") {
                lastPrice
            } else {
                findViewById<EditText>(R.id.edt_sell_price).text.toString().trim()
            }
            if (sellPrice.isEmpty()) {
                showToast(mContext, mContext.getString(R.string.plz_trigger_price))
                return@setOnClickListener
            }
            if (departLimit < 5) {
                sellQty = findViewById<EditText>(R.id.edt_sell_amount).text.toString().trim()
            }
            if (sellQty.isEmpty()) {
                showToast(mContext, mContext.getString(R.string.plz_sell_qty))
                return@setOnClickListener
            }
            var totalProfitFlag = "0"
            // Remaining is the truncated held quantity minus the sell quantity; zero or less means
            // the whole position goes, so totalProfitFlag becomes "1" and both minimum checks are
            // skipped.
            val remainingPosition = BigDecimal(tradeQty).setScale(qtyScale, RoundingMode.DOWN).subtract(BigDecimal(sellQty))
            if (remainingPosition.toDouble() <= 0.0) {
                totalProfitFlag = "1"
            } else {
                // A missing minimum notional counts as "0", so neither check below can block the
                // sale.
                val minNotional = ExchangeInfo.getInstance().getMinNotional(exchange, symbolsBean?.symbol) ?: "0"
                //当次卖出额
                val sellAmount = BigDecimal(sellPrice).multiply(BigDecimal(sellQty))
                // A sale worth less than the minimum is refused, for example price 2 × quantity 3
                // = 6 against a minimum of 10.
                if (sellAmount.toDouble() < minNotional.toDouble()) {
                    showToast(mContext,
                        String.format(mContext.getString(R.string.min_amount_tips), OtherUtils.stripTrailingZeros(minNotional), quoteAsset))
                    return@setOnClickListener
                }
                // If the remaining position, valued at avgPrice, would fall below the minimum, the
                // user must confirm in an AlertDialog; its positive button closes both dialogs and
                // sends the same values with flag "0".
                if (remainingPosition.multiply(BigDecimal(avgPrice)).toDouble() < minNotional.toDouble()) {
                    AlertDialog.Builder(mContext).apply {
                        this.setMessage(String.format(mContext.getString(R.string.remaining_position_amount_tips), minNotional, quoteAsset))
                        this.setNegativeButton(mContext.getString(R.string.cancel), null)
                        this.setPositiveButton(mContext.getString(R.string.confirm)) { dialog2, _ ->
                            dialog2.dismiss()
                            dismiss()
                            callback(sellPrice, sellQty, totalProfitFlag)
                        }
                    }.show()
                    return@setOnClickListener
                }
            }
            // The dialog is dismissed before the callback runs, the same order as in the
            // confirmation path above.
            dismiss()
            callback(sellPrice, sellQty, totalProfitFlag)
        }
    }

    /**
     * Profit is (sell price − avgPrice) × quantity, where quantity is the typed amount when the
     * row is shown and the whole position otherwise; for example (110 − 100) × 0.5 = 5. An empty
     * or zero price or a zero quantity leaves the previous estimate text unchanged.
     */
    @SuppressLint("SetTextI18n")
    internal fun calClearanceProfit(tradeQty: String, avgPrice: String, priceScale: Int) {
        //可清仓卖出数量
        val sellQty = if (departLimit < 5) {
            val sellQtyTemp = findViewById<EditText>(R.id.edt_sell_amount).text.toString().trim()
            if (sellQtyTemp.isEmpty()) BigDecimal("0") else BigDecimal(sellQtyTemp)
        } else {
            BigDecimal(tradeQty)
        }
        //触发价
        val sellPrice = if (type == "MARKET") {
            lastPrice
        } else {
            findViewById<EditText>(R.id.edt_sell_price).text.toString().trim()
        }
        //盈利计算=(卖出价格-持仓均价)*可卖持仓数量
        if (sellPrice.isNotEmpty() && sellPrice.toDouble() != 0.0 && sellQty.toDouble() != 0.0) {
            val profitAmount = (BigDecimal(sellPrice).subtract(BigDecimal(avgPrice))).multiply(sellQty)
            findViewById<TextView>(R.id.tv_clearance_profit_estimate).text =
                OtherUtils.numberFormatLocal(profitAmount.toPlainString(), priceScale, RoundingMode.DOWN)
        }
    }

    /**
     * sellDirection is "1" when the price is below lastPrice and "0" otherwise; a limit price
     * equal to lastPrice is sent as "MARKET". With lastPrice 50, a limit at 49 sends LIMIT with
     * "1", and a limit at 50 sends MARKET with "0".
     */
    private fun callback(sellPrice: String, sellQty: String, profitFull: String) {
        //判断卖出价格是高于上次价格还是低于
        val sellDirection = if (sellPrice.toDouble() < lastPrice.toDouble()) {
            "1"
        } else {
            "0"
        }
        if (type != "MARKET" && sellPrice.toDouble() == lastPrice.toDouble()) {
            //如果类型为限价，并且卖出价格等于最新价格，按市价卖出
            callback.callback("MARKET", sellPrice, sellQty, profitFull, sellDirection)
        } else {
            callback.callback(type, sellPrice, sellQty, profitFull, sellDirection)
        }
    }

    /**
     * Reads the symbol's market bean from ExchangeInfo, using "0" when there is none, and updates
     * lastPrice, its label and the profit rate. The rate is (last − avg) × qty divided by avg ×
     * qty, to 4 decimals rounded down; last 110, avg 100, qty 2 gives 20 / 200 = 0.1000. A zero
     * position value gives a rate of 0.
     */
    fun refreshLastPrice() {
        val priceScale = ExchangeInfo.getInstance().getPriceDigits(exchange, symbolsBean?.symbol) //价格精度
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(symbol, symbolsBean?.symbol) //计价币
        val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) {
            "0"
        } else {
            symbolsBean!!.tradeQty
        }
        val avgPrice = if (symbolsBean?.avgPrice.isNullOrEmpty()) {
            "0"
        } else {
            symbolsBean!!.avgPrice
        }
        val marketBean = ExchangeInfo.getInstance().getMarketBean(exchange, symbolsBean?.symbol)
        val itemLastPrice = marketBean?.lastPrice ?: "0"

        lastPrice = BigDecimal(itemLastPrice).setScale(priceScale, RoundingMode.DOWN).toPlainString()
        findViewById<TextView>(R.id.tv_last_price).text = "${OtherUtils.numberFormatLocal(lastPrice, priceScale)} $quoteAsset"

        val amount = BigDecimal(avgPrice).multiply(BigDecimal(tradeQty))
        // A zero or missing last price shows a 0 rate rather than computing a loss against
        // avgPrice.
        if (lastPrice.toDouble() > 0.0) {
            val profitAmount = (BigDecimal(lastPrice).subtract(BigDecimal(avgPrice))).multiply(BigDecimal(tradeQty))
            val profitRate = if (amount.toDouble() == 0.0) {
                BigDecimal("0")
            } else {
                profitAmount.divide(amount, 4, RoundingMode.DOWN)
            }
            findViewById<TextView>(R.id.tv_profit_rate).text =
                OtherUtils.percentNumberFormatLocal(profitRate.toPlainString(), 2, RoundingMode.DOWN)
        } else {
            findViewById<TextView>(R.id.tv_profit_rate).text =
                OtherUtils.percentNumberFormatLocal("0")
        }

        // Only market mode refreshes the clearance estimate here, because limit mode prices from
        // the typed field, which a new last price does not change.
        if (type == "MARKET") {
            calClearanceProfit(tradeQty, avgPrice, priceScale)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the window to full width and content height; the attributes are assigned back to
        // the window so the change takes effect.
        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }

    /**
     * Receives the order type, price, quantity, profitFull ("1" when the whole position is sold)
     * and the sell direction flag computed in callback.
     */
    interface Callback {
        fun callback(type: String, price: String, qty: String, profitFull: String, profitDirect: String)
    }
}

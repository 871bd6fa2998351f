/*
 * Asks for a price in a full-screen dialog that cannot be cancelled. It labels the input with the
 * symbol's quote asset and configures a decimal input filter from the symbol's price digits. Both
 * values come from the ExchangeInfo singleton once, at construction. Confirm passes the trimmed
 * text to the Callback; cancel just dismisses.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.util.DecimalValueFilter

import kotlinx.android.synthetic.main.dialog_start_price.*

class StartPriceDialog(val mContext: Context, val exchange: String, val symbol: String?, val symbolBean: ExchangeSymbol?, val callback: Callback) : Dialog(mContext, R.style.Dialog) {

    init {
        addContentView(LayoutInflater.from(context).inflate(R.layout.dialog_start_price, null), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setCancelable(false)
        // An empty quote asset falls back to the label USDT; any other value is shown upper-cased.
        var asset = ExchangeInfo.getInstance().getSymbolQuoteAsset(symbolBean, symbol)
        tv_asset.text = if (asset.isNotEmpty()) {
            asset.toUpperCase()
        } else {
            "USDT"
        }
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, symbol)
        // A decimal numeric keyboard is combined with a DecimalValueFilter set up with the price
        // digits for this exchange and symbol.
        edt_input.inputType = (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        edt_input.filters = arrayOf<InputFilter>(DecimalValueFilter().setDigits(priceDigits))
        tv_cancel.setOnClickListener {
            dismiss()
        }
        tv_confirm.setOnClickListener {
            // Nothing is parsed here; the callback receives the raw trimmed string, which may be
            // empty.
            val content = edt_input.text.toString().trim()
            dismiss()
            callback.callback(content)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        params?.width = LinearLayout.LayoutParams.MATCH_PARENT
        params?.height = LinearLayout.LayoutParams.MATCH_PARENT
        window?.attributes = params
    }

    interface Callback {
        fun callback(text: String)
    }
}

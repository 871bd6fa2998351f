/*
 * Decides what to ask before a strategy starts, given the symbols already running that conflict
 * with it. With a non-empty list, each symbol is shown as base/quote from ExchangeInfo for the
 * activity's exchange, or as the raw symbol, and the entries are joined by commas. The dialog's
 * confirm button then batch-stops those symbols, with ContinueTipAction passed as the follow-up.
 * With an empty list it goes straight to the start confirmation and then tradeStart.
 */
package com.elmevex.royalq.transaction

import androidx.appcompat.app.AlertDialog

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo

/**策略停止或冲突更新提示 已经有正在运行的 标的 提示用户是否终止后购买*/
internal class ConflictTipAction(private val activity: StrategyDetailsActivity) :
    (MutableList<String>) -> Unit {
    override fun invoke(it: MutableList<String>) {
        if (it.isNotEmpty()) {
            val sb = java.lang.StringBuilder()

            for (i in it.indices) {
                val symbol = it[i]
                val exchangeSymbol =
                    ExchangeInfo.getInstance()
                        .getExchangeSymbol(activity.exchange, symbol)
                val baseAsset =
                    ExchangeInfo.getInstance()
                        .getSymbolBaseAsset(exchangeSymbol, symbol)
                val quoteAsset =
                    ExchangeInfo.getInstance()
                        .getSymbolQuoteAsset(exchangeSymbol, symbol)
                // The raw symbol is used if either asset lookup is empty, so two symbols where
                // only the first resolves render as "A/B,C".
                if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) {
                    sb.append("$baseAsset/$quoteAsset")
                } else {
                    sb.append(symbol)
                }
                // Commas go only between entries, so the text never ends with a separator.
                if (i < it.size - 1) {
                    sb.append(",")
                }
            }

            AlertDialog.Builder(activity)
                .setMessage(
                    String.format(
                        activity.resources.getString(R.string.strategy_conflict_tips),
                        "$sb", "$sb"
                    )
                )
                .setNegativeButton(activity.resources.getString(R.string.cancel), null)
                .setPositiveButton(
                    activity.resources.getString(R.string.stop_now)
                ) { dialog, which ->
                    dialog.dismiss()
                    activity.tradeStopBatch(it, ContinueTipAction(activity))
                }
                .show()
        } else {
            // No conflicts, so the user only confirms the start.
            val message: String = activity.resources.getString(R.string.strategy_strat_tip)
            activity.showAlertDialog(message) { dialog, which ->

                dialog.dismiss()
                activity.tradeStart()
            }
        }
    }
}

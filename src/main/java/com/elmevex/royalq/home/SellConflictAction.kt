/*
 * Receives the symbols that conflict with a sell of qtyList and decides what the user is asked. If
 * there are conflicts, it builds a readable label for them and shows a dialog. That dialog's stop
 * button calls tradeStopBatch with those symbols and a SellAllAction over the same qtyList. If
 * there are no conflicts, it shows the sell-all tip, and confirming calls sellAll directly.
 */
package com.elmevex.royalq.home

import androidx.appcompat.app.AlertDialog

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SymbolsBean

class SellConflictAction(private val fragment: SymbolFragment, private val qtyList: List<SymbolsBean>) : (List<String>) -> Unit {
    override fun invoke(it: List<String>) {
        if (it.isNotEmpty()) {
            val tempString = StringBuilder()
            it.forEachIndexed { index, symbol ->
                val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(fragment.exchange, symbol)
                val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, symbol)
                val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, symbol)
                if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) {
                    tempString.append("$baseAsset/$quoteAsset")
                } else {
                    tempString.append(symbol)
                }
                // A comma follows every entry except the last, so three unresolved symbols A, B
                // and C give "A,B,C" with no trailing comma.
                if (index < it.size - 1) {
                    tempString.append(",")
                }
            }
            AlertDialog.Builder(fragment.requireContext())
                .setMessage(
                    String.format(
                        fragment.resources.getString(R.string.strategy_sell_conflict_tips),
                        tempString.toString(),
                        tempString.toString()
                    )
                )
                .setNegativeButton(
                    fragment.resources.getString(R.string.cancel),
                    null
                )
                .setPositiveButton(fragment.resources.getString(R.string.stop_now)) { dialog, _ ->
                    dialog.dismiss()
                    // The conflicting symbols list it is passed to tradeStopBatch, not qtyList.
                    fragment.tradeStopBatch(it, SellAllAction(fragment, qtyList))
                }
                .show()
        } else {
            fragment.showAlertDialog(fragment.resources.getString(R.string.sell_all_tips)) { dialog, _ ->
                dialog.dismiss()
                // If qtyList is empty, confirming only closes the dialog and sellAll is never
                // called.
                if (qtyList.isNotEmpty()) {
                    fragment.sellAll(qtyList)
                }
            }
        }
    }
}

/*
 * A no-argument callback that shows the start tip. On confirm, it closes the dialog and calls
 * tradeStart with stopList.
 */
package com.elmevex.royalq.home

import com.elmevex.royalq.R
import com.elmevex.royalq.module.SymbolsBean

class StartTradeAction(private val fragment: SymbolFragment, private val stopList: List<SymbolsBean>) : () -> Unit {
    override fun invoke() {
        fragment.showAlertDialog(fragment.resources.getString(R.string.strategy_strat_tip)) { dialog, _ ->
            dialog.dismiss()
            // With an empty list, confirming does nothing beyond closing the dialog.
            if (stopList.isNotEmpty()) {
                fragment.tradeStart(stopList)
            }
        }
    }
}

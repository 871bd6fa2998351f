/*
 * Shows the start confirmation and, once the user confirms, dismisses it and calls tradeStart on
 * the activity.
 */
package com.elmevex.royalq.transaction

import com.elmevex.royalq.R

/**继续购买提示*/
internal class ContinueTipAction(private val activity: StrategyDetailsActivity) : () -> Unit {
    override fun invoke() {
        val message: String = activity.resources.getString(R.string.strategy_strat_tip)
        activity.showAlertDialog(message) { dialog, which ->

            dialog.dismiss()
            activity.tradeStart()
        }
    }
}

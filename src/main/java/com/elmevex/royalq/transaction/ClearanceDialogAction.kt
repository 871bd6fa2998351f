/*
 * Shows the activity's clearance dialog with departLimit, or 0 when tradeSetBean is null.
 */
package com.elmevex.royalq.transaction

internal class ClearanceDialogAction(private val activity: StrategyDetailsActivity) : () -> Unit {
    override fun invoke() {
        activity.showClearanceDialog(activity.tradeSetBean?.departLimit ?: 0)
    }
}

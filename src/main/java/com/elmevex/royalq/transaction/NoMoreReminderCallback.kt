/*
 * When the reminder dialog calls back, runs the activity's balance check before starting.
 */
package com.elmevex.royalq.transaction

import com.elmevex.royalq.dialog.NoMoreReminderDialog

class NoMoreReminderCallback(private val activity: StrategyDetailsActivity) : NoMoreReminderDialog.Callback{
    override fun callback() {
        activity.checkBalanceForStart()
    }
}

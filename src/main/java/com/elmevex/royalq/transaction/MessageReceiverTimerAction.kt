/*
 * On each RxTimer tick, calls getTradeSet and then symbol on the activity.
 */
package com.elmevex.royalq.transaction

import io.dcloud.baselib.rx.RxTimer

class MessageReceiverTimerAction(private val activity: StrategyDetailsActivity) :
    RxTimer.RxAction {
    override fun action(number: Long) {
        activity.getTradeSet()
        activity.symbol()
    }
}

package com.elmevex.royalq.transaction

import io.dcloud.baselib.rx.RxTimer

class TradeStopRefreshAction(private val activity: StrategyDetailsActivity) :
    RxTimer.RxAction {
    override fun action(number: Long) {
        // Each timer tick asks the activity to refresh its symbol list, then reloads this symbol.
        activity.postRefreshSymbolList()
        activity.symbol()
    }
}

/*
 * On each RxTimer tick, posts a BUS_INDODAX_MARKET event on the RxBus singleton.
 */
package com.elmevex.royalq.exchange

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxTimer

class IndodaxMarketUpdateTimer : RxTimer.RxAction {
    /**
     * Implements a timer action, unlike the other exchanges' RxScheduler UI tasks.
     */
    override fun action(number: Long) {
        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_INDODAX_MARKET))
    }
}

/*
 * Posts a BUS_HUOBI_MARKET event on the RxBus singleton each time RxScheduler runs this UI task.
 */
package com.elmevex.royalq.exchange

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxScheduler

class HuobiMarketUpdateTask : RxScheduler.UITask {
    override fun doOnUIThread() {
        // The event carries only the bus constant, so subscribers match on that key.
        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_HUOBI_MARKET))
    }
}

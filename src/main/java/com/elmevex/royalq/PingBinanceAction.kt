/*
 * Timer action that, on each tick, sets the ping to false and posts a host-update event, but only
 * while the exchange URL is not in use. The tick number is ignored.
 */
package com.elmevex.royalq

import com.elmevex.royalq.exchange.binance.api.BinanceHttpManager

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxTimer

class PingBinanceAction : RxTimer.RxAction {
    override fun action(number: Long) {
        if (!BinanceHttpManager.isUseExchangeUrl) {
            BinanceHttpManager.setPing(false)
            RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_BIAN_HOST))
        }
    }
}

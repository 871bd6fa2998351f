/*
 * Stores the received quote list under the exchange name given to the constructor, then posts the
 * refresh event for that exchange so its listeners can reload. The total count and any errors are
 * ignored.
 */
package com.elmevex.royalq

import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean

class QuotesObserver(private val exchange: String): ResponseListObserver2<QuoteBean>() {
    override fun onSuccess(t: MutableList<QuoteBean>?, total: Int) {
        SystemCenter.getInstance().setQuoteList(exchange, t)
        // Names must match exactly, in lower case. Any other name still has its list stored but
        // posts no event.
        val id = when(exchange) {
            "binance" -> BusConstants.BUS_REFRESH_BINANCE_QUOTE
            "huobi" -> BusConstants.BUS_REFRESH_HUOBI_QUOTE
            "coinbasepro" -> BusConstants.BUS_REFRESH_COINBASE_QUOTE
            "indodax" -> BusConstants.BUS_REFRESH_INDODAX_QUOTE
            "kraken" -> BusConstants.BUS_REFRESH_KRAKEN_QUOTE
            else -> null
        }
        id?.run {
            val rxBusBean = RxBusBean(this)
            RxBus.getInstance().post(rxBusBean)
        }
    }
    override fun onError(e: Throwable) {

    }

}

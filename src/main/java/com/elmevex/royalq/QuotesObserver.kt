package com.elmevex.royalq

import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean

class QuotesObserver(private val exchange: String): ResponseListObserver2<QuoteBean>() {
    override fun onSuccess(t: MutableList<QuoteBean>?, total: Int) {
        // The list is stored even when null, before any event is posted.
        SystemCenter.getInstance().setQuoteList(exchange, t)
        // Each listed exchange has its own bus event id; other exchanges still store quotes but
        // post no event.
        val id = when(exchange) {
            "binance" -> 119
            "huobi" -> 120
            "coinbasepro" -> 121
            "indodax" -> 125
            "kraken" -> 133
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

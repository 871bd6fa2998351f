/*
 * Filters a list response down to entries whose status is exactly "open" and compares them against
 * the requested list. Each requested symbol is split into base and quote assets using the
 * fragment's exchange, and each open entry using its own exchange. Conflicting symbols collect in
 * temp, and temp is always passed to addCallback.
 */
package com.elmevex.royalq.home

import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SymbolsBean

// Collects the open symbols that share an asset with the symbols about to be started
class SymbolStartEnableObserver(private val list: List<SymbolsBean>, private val addCallback: (List<String>) -> Unit, private val fragment: SymbolFragment) : ResponseListObserver2<SymbolsBean>() {
    override fun onSuccess(t: MutableList<SymbolsBean>?, total: Int) {
        val afterList = ArrayList<SymbolsBean>()
        // A null response leaves afterList empty, so the callback receives an empty list.
        t?.forEach {
            if(it.status == "open") {
                afterList.add(it)
            }
        }
        val temp = ArrayList<String>()
        list.forEach { before ->
            val exchangeBefore = ExchangeInfo.getInstance().getExchangeSymbol(fragment.exchange, before.symbol)
            val baseAssetBefore = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeBefore, before.symbol)
            val quoteAssetBefore = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeBefore, before.symbol)
            afterList.forEach { after ->
                if(!after.symbol.equals(before.symbol, true)) {
                    val exchangeAfter = ExchangeInfo.getInstance().getExchangeSymbol(after.exchange, after.symbol)
                    val baseAssetAfter = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeAfter, after.symbol)
                    val quoteAssetAfter = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeAfter, after.symbol)
                    // A clash is a crossed asset or a shared base. Starting BTC/USDT matches an
                    // open ETH/BTC, because BTC is its quote. It also matches an open BTC/EUR
                    // through the shared base. Two pairs that share only a quote, such as ETH/USDT
                    // and BTC/USDT, do not clash.
                    if(baseAssetBefore.equals(quoteAssetAfter, true) || quoteAssetBefore.equals(baseAssetAfter, true)) {
                        // The contains check is case-sensitive, so one symbol is added only once
                        // per spelling, even when several requested symbols match it.
                        if(!temp.contains(after.symbol)) {
                            temp.add(after.symbol)
                        }
                    } else if(baseAssetBefore.equals(baseAssetAfter, true)) {
                        if(!temp.contains(after.symbol)) {
                            temp.add(after.symbol)
                        }
                    }
                }
            }
        }
        addCallback.invoke(temp)
    }
}

/*
 * Runs the supplied block only on success; failures keep DefaultObserver's inherited handling.
 */
package com.elmevex.royalq.transaction

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver

class TradeStopBatchObserver(private val addBlock: () -> Unit) : DefaultObserver<JsonObject>() {
    override fun onSuccess(t: JsonObject) {
        addBlock()
    }
}

/*
 * Runs the supplied block only when the batch request succeeds; the response body is ignored.
 */
package com.elmevex.royalq.home

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver

class TradeStopBatchObserver(private val addBlock: () -> Unit) :
    DefaultObserver<JsonObject>() {
    override fun onSuccess(t: JsonObject) {
        addBlock()
    }
}

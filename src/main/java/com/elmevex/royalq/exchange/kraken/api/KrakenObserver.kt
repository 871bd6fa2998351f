/*
 * Base observer for Kraken calls. Items go to onSuccess and errors become toasts via
 * KrakenErrorCode, so subclasses implement only onSuccess.
 */
package com.elmevex.royalq.exchange.kraken.api

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class KrakenObserver<T> : Observer<T> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onError(e: Throwable) {
        KrakenErrorCode.showErrorCode(e)
    }

    override fun onComplete() {
    }

    abstract fun onSuccess(t: T?)
}

/*
 * Base RxJava observer that passes each value to onSuccess and every error to BinanceErrorCode's
 * toasts. Subscription and completion events are ignored.
 */
package com.elmevex.royalq.exchange.binance.api

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class BinanceObserver<T> : Observer<T> {

    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onComplete() {}

    override fun onSubscribe(d: Disposable) {

    }

    abstract fun onSuccess(t: T)

    override fun onError(e: Throwable) {
        BinanceErrorCode.showErrorCode(e)
    }
}

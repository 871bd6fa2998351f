/*
 * Base RxJava observer that passes each item to onSuccess and sends every error to
 * CoinbaseErrorCode for a toast. Subscription and completion are ignored, so the Disposable is not
 * kept.
 */
package com.elmevex.royalq.exchange.coinbase.api

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 *  Coinbase接口Observer
 */
abstract class CoinbaseObserver<T> : Observer<T> {
    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onSubscribe(d: Disposable) {
    }

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
        CoinbaseErrorCode.showErrorCode(e)
    }
    abstract fun onSuccess(t: T?)
}

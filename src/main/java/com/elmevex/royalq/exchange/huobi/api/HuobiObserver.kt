/*
 * Base RxJava observer that passes the response's data, which may be null, to onSuccess. It routes
 * every error to HuobiErrorCode toasts and ignores subscription and completion.
 */
package com.elmevex.royalq.exchange.huobi.api

import com.elmevex.royalq.exchange.huobi.module.HuobiResponse

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class HuobiObserver<T> : Observer<HuobiResponse<T>> {
    override fun onComplete() {
    }

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: HuobiResponse<T>) {
        onSuccess(t.data)
    }

    override fun onError(e: Throwable) {
        HuobiErrorCode.showErrorCode(e)
    }

    abstract fun onSuccess(data: T?)
}

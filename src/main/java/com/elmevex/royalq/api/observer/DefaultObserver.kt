/*
 * Adapts an RxJava Observer so subclasses implement only onSuccess, which receives each emitted
 * item, while every error goes to ErrorCode.showErrorCode.
 */
package com.elmevex.royalq.api.observer

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 默认观察者类，对RX异常做统一处理
 */


abstract class DefaultObserver<T> : Observer<T> {
    override fun onError(e: Throwable) {
        ErrorCode.showErrorCode(e)
    }

    override fun onComplete() {

    }

    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onSubscribe(d: Disposable) {

    }

    abstract fun onSuccess(t: T)

}

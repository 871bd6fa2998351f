package com.elmevex.royalq.api.observer

import io.dcloud.baselib.net.request.bean.BaseResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 返回ResponseBean的默认观察者类
 */


abstract class ResponseObserver<T> : Observer<BaseResponse<T>> {
    override fun onError(e: Throwable) {
        ErrorCode.showErrorCode(e)
    }

    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {

    }

    /**
     * Only the data field reaches subclasses; errors are shown through ErrorCode.showErrorCode.
     */
    override fun onNext(t: BaseResponse<T>) {
        onSuccess(t.data)
    }

    abstract fun onSuccess(t: T)

}

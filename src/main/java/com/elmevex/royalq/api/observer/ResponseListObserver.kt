package com.elmevex.royalq.api.observer

import io.dcloud.baselib.net.request.bean.BaseResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 返回ResponseBean的默认观察者类
 */


abstract class ResponseListObserver<T> : Observer<BaseResponse<T>> {
    override fun onError(e: Throwable) {
        ErrorCode.showErrorCode(e)
    }

    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {

    }

    /**
     * Passes data together with the top-level total, so callers can page through results.
     */
    override fun onNext(t: BaseResponse<T>) {
        onSuccess(t.data, t.total)
    }

    abstract fun onSuccess(t: T, total: Int)

}

package com.elmevex.royalq.api.observer

import io.dcloud.baselib.net.request.bean.BaseListResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 单级list观察者
 */


abstract class ResponseListObserver3<T> : Observer<BaseListResponse<T>> {
    override fun onError(e: Throwable) {
        ErrorCode.showErrorCode(e)
    }

    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {

    }

    override fun onNext(t: BaseListResponse<T>) {
        // Unlike ResponseListObserver2, total is read from data and becomes 0 when data is null.
        onSuccess(t.data?.list as T, t.data?.total ?:0)
    }

    abstract fun onSuccess(t: T, total: Int)

}

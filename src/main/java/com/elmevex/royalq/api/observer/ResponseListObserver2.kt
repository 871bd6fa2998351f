package com.elmevex.royalq.api.observer

import io.dcloud.baselib.net.request.bean.BaseListResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 单级list观察者
 */


abstract class ResponseListObserver2<T> : Observer<BaseListResponse<T>> {
    override fun onError(e: Throwable) {
        ErrorCode.showErrorCode(e)
    }

    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {

    }

    override fun onNext(t: BaseListResponse<T>) {
        // Unchecked cast of the inner list to T; total is taken from the outer response, not from
        // data.
        onSuccess(t.data?.list as T, t.total)
    }

    abstract fun onSuccess(t: T, total: Int)

}

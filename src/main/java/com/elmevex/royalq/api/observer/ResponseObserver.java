package com.elmevex.royalq.api.observer;

import io.dcloud.baselib.net.request.bean.BaseResponse;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 返回ResponseBean的默认观察者类
 * (Java, so that subclasses may take the data as nullable or not: the screens do both.)
 */
public abstract class ResponseObserver<T> implements Observer<BaseResponse<T>> {
    @Override
    public void onError(Throwable e) {
        ErrorCode.INSTANCE.showErrorCode(e);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    /**
     * Only the data field reaches subclasses; errors are shown through ErrorCode.showErrorCode.
     */
    @Override
    public void onNext(BaseResponse<T> t) {
        onSuccess(t.getData());
    }

    public abstract void onSuccess(T t);

}

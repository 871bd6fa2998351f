package com.elmevex.royalq.api.observer;

import io.dcloud.baselib.net.request.bean.BaseListResponse;
import io.reactivex.Observer;
import java.util.List;
import io.reactivex.disposables.Disposable;

/**
 * 单级list观察者
 * (T is the element type. Java, so that subclasses may take the list as nullable or not: the screens
 * do both.)
 */
public abstract class ResponseListObserver3<T> implements Observer<BaseListResponse<List<T>>> {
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

    @Override
    public void onNext(BaseListResponse<List<T>> t) {
        // Unlike ResponseListObserver2, total is read from data and becomes 0 when data is null.
        onSuccess(t.getData() == null ? null : t.getData().getList(), t.getData() == null ? 0 : t.getData().getTotal());
    }

    public abstract void onSuccess(List<T> t, int total);

}

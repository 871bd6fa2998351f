package com.elmevex.royalq.api.observer;

import io.dcloud.baselib.net.request.bean.BaseResponse;
import io.reactivex.Observer;
import java.util.List;
import io.reactivex.disposables.Disposable;

/**
 * 返回ResponseBean的默认观察者类
 * (T is the element type. Java, so that subclasses may take the list as nullable or not: the screens
 * do both.)
 */
public abstract class ResponseListObserver<T> implements Observer<BaseResponse<List<T>>> {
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
     * Passes data together with the top-level total, so callers can page through results.
     */
    @Override
    public void onNext(BaseResponse<List<T>> t) {
        onSuccess(t.getData(), t.getTotal());
    }

    public abstract void onSuccess(List<T> t, int total);

}

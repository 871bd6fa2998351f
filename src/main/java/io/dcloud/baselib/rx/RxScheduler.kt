/*
 * Moves small tasks between the Android main thread and RxJava's IO scheduler, so callers do not
 * handle RxJava themselves. Each method subscribes at once and drops the Disposable, so a posted
 * task cannot be cancelled. The callback variant runs one task in the background and then reports
 * on the main thread only whether it finished: an empty string on success, null if it threw.
 */
package io.dcloud.baselib.rx

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

/**
 * 自定义的schedulers
 */
object RxScheduler {
    /**
     * 在UI线程做的事
     */
    fun doOnUIThread(uiTask: UITask) {
        // just() emits on the caller's thread, and observeOn hands onNext to the main looper, so
        // uiTask runs later even when the caller is already on the main thread.
        Observable.just(uiTask).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<UITask> {
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(uiTask: UITask) {
                uiTask.doOnUIThread()
            }

            override fun onError(e: Throwable) {}
            override fun onComplete() {}
        })
    }

    /**
     * 在子线程做的事
     */
    fun doOnIOThread(threadTask: IOTask) {
        val OBservable = Observable.just(threadTask)
        // Only observeOn moves the work here, because just() has nothing to compute. doOnIOThread
        // therefore runs on an IO worker, after this call has returned.
        OBservable.observeOn(Schedulers.io()).subscribe(object : Observer<IOTask> {
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(ioTask: IOTask) {
                ioTask.doOnIOThread()
            }

            override fun onError(e: Throwable) {}
            override fun onComplete() {}
        })
    }

    /**
     * 在子线程处理数据，再返回UI线程，操作View
     */
    fun doOnIOThreadWithCallback(threadTask: IOTask, uiTask: IOPostUITask<String?>) {
        val observable = object : Observable<String>() {
            override fun subscribeActual(observer: Observer<in String>) {
                // The Observable contract needs onSubscribe before any other signal. The empty
                // Disposable means the task cannot be stopped once it has started.
                observer.onSubscribe(Disposables.empty())
                try {
                    threadTask.doOnIOThread()
                } catch (e: Throwable) {
                    observer.onError(e)
                    // Returning here keeps onNext and onComplete from following onError, so at
                    // most one terminal event is sent.
                    return
                }
                observer.onNext("")
                observer.onComplete()
            }
        }
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<String> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(s: String) {
                    uiTask.doOnUIThread(s)
                }

                override fun onError(e: Throwable) {
                    uiTask.doOnUIThread(null)
                }

                override fun onComplete() {}
            })
    }

    /**
     * 接口类，在UI线程回调
     */
    interface UITask {
        fun doOnUIThread()
    }

    /**
     * 子线程执行
     */
    interface IOTask {
        fun doOnIOThread()
    }

    /**
     * 子线程执行,UI线程操作结果
     */
    interface IOPostUITask<T> {
        fun doOnUIThread(result: T?)
    }
}

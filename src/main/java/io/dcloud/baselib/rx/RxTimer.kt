/*
 * Schedules a callback on the Android main thread, either once after a delay or repeatedly at a
 * fixed period, and stops it through cancel(). Each start stores its subscription in mDisposable
 * from onSubscribe. onSubscribe runs during the subscribe call itself, so a cancel() made right
 * after a start already reaches that subscription.
 */
package io.dcloud.baselib.rx

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * One disposable is shared by all timers. Starting an interval stops the one before it; a timer
 * overwrites it, so cancel() stops only the latest one.
 */
class RxTimer {
    private var mDisposable: Disposable? = null
    fun timer(milliSeconds: Long, rxAction: RxAction?) {
        Observable.timer(milliSeconds, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                // Keeps this timer's own subscription so that onComplete can tell whether
                // mDisposable still points at it.
                private var own: Disposable? = null

                override fun onSubscribe(d: Disposable) {
                    own = d
                    mDisposable = d
                }

                override fun onNext(number: Long) {
                    // A one-shot timer emits only the value 0, so rxAction sees 0 here.
                    rxAction?.action(number)
                }

                override fun onError(e: Throwable) {
                    cancel()
                }

                // Clears the subscription after the single tick, unless a newer timer has
                // replaced it.
                override fun onComplete() {
                    if (mDisposable === own) cancel()
                }
            })
    }

    fun interval(milliSeconds: Long, rxAction: RxAction?) {
        Observable.interval(milliSeconds, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    // cancel() must run before the assignment; in the other order it would dispose
                    // the subscription that was just created.
                    cancel()
                    mDisposable = d
                }

                // The count starts at 0 and grows by one each tick. With 1000 ms, 0 arrives after
                // one second and 1 after two.
                override fun onNext(number: Long) {
                    rxAction?.action(number)
                }

                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })
    }

    /**
     * The first tick comes after initialDelay and the rest come every period. For example, (0,
     * 500) gives 0 at once and 1 at 500 ms.
     */
    fun interval(initialDelay: Long, period: Long, rxAction: RxAction?) {
        Observable.interval(initialDelay, period, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    cancel()
                    mDisposable = d
                }

                override fun onNext(number: Long) {
                    rxAction?.action(number)
                }

                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })
    }

    fun cancel() {
        // Before any start, mDisposable is null and this does nothing. The field is never set back
        // to null, so a repeated call is also a no-op.
        if (mDisposable != null && !mDisposable!!.isDisposed) {
            mDisposable!!.dispose()
        }
    }

    interface RxAction {
        fun action(number: Long)
    }
}

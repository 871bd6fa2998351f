/*
 * Retry policy for an Rx retryWhen handler: each error in the error stream becomes a delay timer
 * until the allowed count is spent, then the error passes on.
 */
package io.dcloud.baselib.net.request

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/**
 * @Desc  错误重试
 */
class RetryWithDelay(var maxRetries: Int, var retryDelayMillis: Long) :
    Function<Observable<out Throwable>, Observable<*>> {
    private var retryCount = 0

    override fun apply(observable: Observable<out Throwable>): Observable<*> {
        return observable
            .flatMap (Function<Throwable, Observable<*>> { throwable -> // When an exception is thrown, this is the end, the rx will call Observer # onError ()
                this.retry(throwable)
            })

    }

    private fun retry(throwable: Throwable): Observable<*> {
        // The pre-increment counts this error first: with maxRetries 2, errors one and two each
        // wait retryDelayMillis, and the third is re-emitted as the error.
        return if (++retryCount <= maxRetries) {
            Observable.timer(
                retryDelayMillis,
                TimeUnit.MILLISECONDS
            )
        } else Observable.error<Any>(throwable)
    }

}

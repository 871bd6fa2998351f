/*
 * Appends a fixed set of query parameters to the URL of every request that passes through it. The
 * nested Builder writes straight into the map of the single interceptor it creates, and build()
 * returns that same instance, so entries added after build() still reach later requests. Values
 * are stored as strings, and the numeric overloads only convert and delegate.
 */
package io.dcloud.baselib.net.request.interceptor

import java.util.HashMap

import okhttp3.Interceptor
import okhttp3.Response

class CommonInterceptor : Interceptor {
    private val mParamsMap: HashMap<String, String> = HashMap()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.url().newBuilder()
        if (mParamsMap.isNotEmpty()) {
            // addQueryParameter appends rather than replaces, so a key already in the URL appears
            // twice: ?page=1 plus a stored page=2 becomes ?page=1&page=2.
            for (key in mParamsMap.keys) builder.addQueryParameter(key, mParamsMap[key])
        }
        val newRequest = request.newBuilder().url(builder.build()).build()
        return chain.proceed(newRequest)
    }

    /**
     * 链式添加公共参数，简单了当
     */
    class Builder {
        private var mCommonInterceptor: CommonInterceptor = CommonInterceptor()
        fun addParams(key: String, value: String): Builder {
            mCommonInterceptor.mParamsMap[key] = value
            return this
        }

        fun addParams(key: String, value: Int): Builder {
            return this.addParams(key, value.toString())
        }

        fun addParams(key: String, value: Float): Builder {
            return this.addParams(key, value.toString())
        }

        fun addParams(key: String, value: Long): Builder {
            return this.addParams(key, value.toString())
        }

        fun addParams(key: String, value: Double): Builder {
            return this.addParams(key, value.toString())
        }

        fun build(): CommonInterceptor {
            return mCommonInterceptor
        }
    }

}

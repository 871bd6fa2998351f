/*
 * Sets a fixed group of headers on every request before passing it down the OkHttp chain. The
 * nested Builder fills the map of the one instance it owns, and build() returns that instance, so
 * later addHeader calls change it too. Because the store is a map, a key added twice keeps only
 * its last value.
 */
package io.dcloud.baselib.net.request.interceptor

import java.util.HashMap

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 给请求添加Header
 */
class HeaderInterceptor : Interceptor {
    private val mParamsMap: HashMap<String, String> = HashMap()

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val builder = request.newBuilder()
        if (mParamsMap.isNotEmpty()) {
            // header() replaces any existing header of the same name, so a request that already
            // sets it is sent with the builder's value instead.
            for (key in mParamsMap.keys) builder.header(key, mParamsMap[key])
        }
        request = builder.build()
        return chain.proceed(request)
    }

    /**
     * 链式添加公共参数，简单了当
     */
    class Builder {
        private var mHeaderInterceptor: HeaderInterceptor = HeaderInterceptor()

        fun addHeader(key: String, value: String): Builder {
            mHeaderInterceptor.mParamsMap[key] = value
            return this
        }

        fun addHeader(key: String, value: Int): Builder {
            return this.addHeader(key, value.toString())
        }

        fun addHeader(key: String, value: Float): Builder {
            return this.addHeader(key, value.toString())
        }

        fun addHeader(key: String, value: Long): Builder {
            return this.addHeader(key, value.toString())
        }

        fun addHeader(key: String, value: Double): Builder {
            return this.addHeader(key, value.toString())
        }

        fun build(): HeaderInterceptor {
            return mHeaderInterceptor
        }
    }
}

/*
 * Lets a single request override the chain's connect, read and write timeouts by carrying them as
 * headers. Each header that is present and non-empty is parsed as whole milliseconds; otherwise
 * the chain's current value is kept. The three values are then applied to a copied chain before
 * the request proceeds.
 */
package io.dcloud.baselib.net.request.interceptor

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response

class TimeoutInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        /**
         *
         * 这里首先获取请求
         */
        val request = chain.request()
        /**
         * 连接超时时间
         */
        var connectTimeout = chain.connectTimeoutMillis()
        /**
         * 读写的超时
         */
        var readTimeout = chain.readTimeoutMillis()
        var writeTimeout = chain.writeTimeoutMillis()

        /**
         *
         * 从Request中获取
         * 自定义超时时间，如果有的话
         */
        val connectNew = request.header("CONNECT_TIMEOUT")
        val readNew = request.header("READ_TIMEOUT")
        val writeNew = request.header("WRITE_TIMEOUT")

        /**
         * 这里取出来之后开始重置，没有设置的情况下沿用chain的超时时间
         *
         */
        if (!connectNew.isNullOrEmpty())
            // toInt() throws NumberFormatException on anything but a plain integer, such as "30s",
            // and that aborts the call; "30000" gives a 30 second connect timeout.
            connectTimeout = connectNew!!.toInt()
        if (!readNew.isNullOrEmpty())
            readTimeout = readNew!!.toInt()
        if (!writeNew.isNullOrEmpty())
            writeTimeout = writeNew!!.toInt()

        /**
         *
         *
         * 这里之前的所有操作都只是为了以下这一行
         *
         *
         */
        return chain.withConnectTimeout(connectTimeout ,TimeUnit.MILLISECONDS)
            .withReadTimeout(readTimeout, TimeUnit.MILLISECONDS)
            .withWriteTimeout(writeTimeout,TimeUnit.MILLISECONDS)
            .proceed(request)
    }
}

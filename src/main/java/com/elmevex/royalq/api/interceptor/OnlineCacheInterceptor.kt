package com.elmevex.royalq.api.interceptor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * 有网络时，按请求的Cache-Control设置响应缓存
 */
internal class OnlineCacheInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        var response: Response = chain.proceed(request)
        val header = request.header("Cache-Control")
        if (!header.isNullOrEmpty()) {
            response = response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", header!!)
                .build()
        }
        return response
    }
}

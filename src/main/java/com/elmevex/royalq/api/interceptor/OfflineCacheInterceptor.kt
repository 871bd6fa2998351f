/*
 * When the device reports no network, forces the request to be answered from the disk cache;
 * OkHttp returns a 504 response if nothing usable is cached. Requests made while online pass
 * through untouched.
 */
package com.elmevex.royalq.api.interceptor

import com.elmevex.royalq.MyApp
import io.dcloud.component.common.utils.NetworkUtil
import java.io.IOException
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 没有网络，强制读取缓存
 */
internal class OfflineCacheInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!NetworkUtil.isNetworkConnected(MyApp.getContext())) {
            // 强制使用缓存
            val response: Response = chain.proceed(
                request.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .build()
            )
            val header = request.header("Cache-Control")
            // Rewritten only when the caller set Cache-Control and the body really came from the
            // cache.
            if (!header.isNullOrEmpty() && response.cacheResponse() != null) {
                // 设置缓存时间
                val maxTime = 4 * 7 * 24 * 60 * 60
                // 4 * 7 * 24 * 60 * 60 = 2,419,200 seconds, which is four weeks; the header
                // changes only this returned response, not the stored entry.
                return response.newBuilder()
                    .removeHeader("Pragma")
                    .header(
                        "Cache-Control",
                        "public, only-if-cached, max-stale=$maxTime"
                    )
                    .build()
            }
            return response
        }
        return chain.proceed(request)
    }
}

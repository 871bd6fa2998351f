/*
 * Redirects each outgoing request onto whatever base URL HuobiHttpManager holds at that moment.
 * This lets setUrl switch hosts for a client that was built once against a fixed host.
 */
package com.elmevex.royalq.exchange.huobi.api

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class HuobiHostInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val url = chain.request().url()
        val currentUrl = url.scheme() + "://" + url.host()
        val encodedPath: String = url.encodedPath()
        val data = url.toString()
        // Timestamp and symbols requests, and requests whose scheme and host already prefix the
        // current base URL, pass through unchanged.
        if (!data.startsWith("https://api.huobi.pro/v1/common/timestamp")
            && !encodedPath.endsWith("/v1/common/symbols")
            && !HuobiHttpManager.getBaseUrl().startsWith(currentUrl)
        ) {
            val data = url.toString()
            val url2 = data.substring(currentUrl.length + 1)
            val newUrl = if (url2.startsWith("huobiapi/")) {
                HuobiHttpManager.getBaseUrl() + url2.substring("huobiapi/".length)
            } else {
                HuobiHttpManager.getBaseUrl() + url2
            }
            builder.url(newUrl)
        }
        return chain.proceed(builder.build())
    }
}

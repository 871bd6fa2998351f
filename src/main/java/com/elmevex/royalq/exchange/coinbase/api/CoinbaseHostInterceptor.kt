/*
 * Rewrites outgoing requests onto CoinbaseHttpManager's current base URL, so calls follow a URL
 * change made after Retrofit was built. Some requests pass through unchanged: those to the
 * BTC-USDT stats URL, paths ending in /products, and hosts that the base URL already starts with.
 */
package com.elmevex.royalq.exchange.coinbase.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 *  拦截器动态替换BaseUrl
 */
class CoinbaseHostInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val requestUrl = chain.request().url()
        val originalHost = requestUrl.scheme() + "://" + requestUrl.host()
        val originalPath = requestUrl.encodedPath()
        val url = requestUrl.toString()
        if (!url.startsWith("https://api.exchange.coinbase.com/products/BTC-USDT/stats")) {
            if (!originalPath.endsWith("/products") && !CoinbaseHttpManager.getBaseUrl().startsWith(originalHost)) {
                val path = requestUrl.toString().substring(originalHost.length + 1)
                val newHost = if (!path.startsWith("coinbase/")) {
                    CoinbaseHttpManager.getBaseUrl() + path
                } else {
                    CoinbaseHttpManager.getBaseUrl() + path.substring("coinbase/".length)
                }
                builder.url(newHost)
            }
        }
        return chain.proceed(builder.build())
    }

}

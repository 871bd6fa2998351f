/*
 * Rewrites each outgoing request to the currently selected Binance host, so the host can change at
 * runtime while the Retrofit client keeps its fixed base. Exchange-info requests, the direct
 * ticker ping and requests already on the current host pass through unchanged.
 */
package com.elmevex.royalq.exchange.binance.api

import okhttp3.Interceptor
import okhttp3.Response

class BinanceHostInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val httpUrl = chain.request().url()
        val schemeAndHost = httpUrl.scheme() + "://" + httpUrl.host()
        val encodedPath = httpUrl.encodedPath()
        val urlString = httpUrl.toString()
        if (!urlString.startsWith("https://api.binance.com/api/v3/ticker/price")) {
            if (!encodedPath.endsWith("/api/v3/exchangeInfo") && !BinanceHttpManager.baseUrl.startsWith(
                    schemeAndHost
                )
            ) {

                val originRealUrl =
                    httpUrl.toString().substring(schemeAndHost.length + 1)
                // Drops the "bianceapi/coin/" proxy prefix so the path matches the direct API
                // layout.
                val realUrl = if (originRealUrl.startsWith("bianceapi/coin/")){
                    BinanceHttpManager.baseUrl + originRealUrl.substring("bianceapi/coin/".length)
                } else {
                    BinanceHttpManager.baseUrl + originRealUrl
                }

                builder.url(realUrl)
            }
        }
        val response = chain.proceed(builder.build())
        return response
    }

}

/*
 * Retrofit endpoints that return RxJava observables of wrapped symbol and ticker lists, resolved
 * against the Retrofit base URL.
 */
package com.elmevex.royalq.exchange.huobi.api

import com.elmevex.royalq.exchange.huobi.module.HuobiResponse
import com.elmevex.royalq.exchange.huobi.module.HuobiSymbol
import com.elmevex.royalq.exchange.huobi.module.HuobiTicker

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Headers

interface HuobiApiService {
    /**
     * This absolute URL bypasses the base URL, and HuobiHostInterceptor never rewrites paths
     * ending in /v1/common/symbols, so this host stays fixed.
     */
    @Headers("Cache-Control: public, max-age=28800")
    @GET("https://app-backend.example/huobiapi/v1/common/symbols")
    fun symbols(): Observable<HuobiResponse<List<HuobiSymbol>>>

    @GET("market/tickers")
    fun tickers(): Observable<HuobiResponse<List<HuobiTicker>>>
}

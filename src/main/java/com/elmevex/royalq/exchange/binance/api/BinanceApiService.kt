/*
 * Declares Retrofit endpoints for Binance market data that return RxJava Observables. exchangeInfo
 * and ping use absolute URLs, and the host interceptor never rewrites those. Relative paths
 * resolve against the client's base URL and are then moved to the current
 * BinanceHttpManager.baseUrl. exchangeInfo responses may be cached for 28800 seconds, which is 8
 * hours.
 */
package com.elmevex.royalq.exchange.binance.api

import com.google.gson.JsonObject
import com.elmevex.royalq.exchange.binance.module.BianExchangeInfo
import com.elmevex.royalq.exchange.binance.module.BianLastPrice
import com.elmevex.royalq.exchange.binance.module.BianMarket

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface BinanceApiService {

    /**
     * 交易对信息
     */
    @Headers("Cache-Control: public, max-age=28800")
    @GET("https://www.quant-app.example/bianceapi/coin/api/v3/exchangeInfo")
    fun exchangeInfo(): Observable<BianExchangeInfo>

    /**
     * Goes straight to the official host with custom timeout headers.
     */
    @Headers("CONNECT_TIMEOUT:30000", "READ_TIMEOUT:30000", "WRITE_TIMEOUT:30000")
    @GET("https://api.binance.com/api/v3/ticker/price")
    fun ping(@Query("symbol") symbol: String): Observable<JsonObject>

    /**
     * 最新价格
     */
    @GET("api/v3/ticker/price")
    fun lastPrice(): Observable<MutableList<BianLastPrice>>

    /**
     * 市场
     */
    @GET("api/v3/ticker/24hr")
    fun get24hr(): Observable<List<BianMarket>>

}

/*
 * Retrofit interface for the Coinbase product list and market stats, both emitted as RxJava
 * observables.
 */
package com.elmevex.royalq.exchange.coinbase.api

import com.google.gson.JsonObject
import com.elmevex.royalq.exchange.coinbase.module.CoinbaseSymbol
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Headers

interface CoinbaseApiService {

    /**
     * 获取现货交易交易对
     */
    @Headers(value = ["Cache-Control: public, max-age=28800"])
    @GET("https://app-server.example/coinbase/products")
    fun symbols(): Observable<List<CoinbaseSymbol>>

    /**
     * 获取所交易行情
     */
    @GET("products/stats")
    fun tickers(): Observable<JsonObject>
}

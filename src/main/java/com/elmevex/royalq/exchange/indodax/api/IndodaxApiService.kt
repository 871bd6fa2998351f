package com.elmevex.royalq.exchange.indodax.api

import com.google.gson.JsonObject
import com.elmevex.royalq.exchange.indodax.module.IndodaxPair
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Headers

/**
 * Indodax public REST API.
 */
interface IndodaxApiService {

    /**
     * 交易对, cached for 28800 s (8 h)
     */
    @Headers("Cache-Control: public, max-age=28800")
    @GET("api/pairs")
    fun pairs(): Observable<List<IndodaxPair>>

    /**
     * 行情汇总: tickers, prices_24h and prices_7d
     */
    @GET("api/summaries")
    fun summaries(): Observable<JsonObject>
}

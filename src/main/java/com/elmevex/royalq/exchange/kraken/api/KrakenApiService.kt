/*
 * Retrofit endpoints for Kraken data, each returning an RxJava Observable of Gson JSON.
 */
package com.elmevex.royalq.exchange.kraken.api

import com.google.gson.JsonObject

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface KrakenApiService {

    /**
     * The absolute URL overrides the base URL, and the header allows responses to be cached for
     * 28800 seconds.
     */
    @Headers("Cache-Control: public, max-age=28800")
    @GET("https://backend.example/kraken/api/AssetPairs")
    fun assetPairs(): Observable<JsonObject>


    /**
     * Resolved against the manager's base URL.
     */
    @GET("0/public/Ticker")
    fun ticker(@Query("pair") pair: String): Observable<JsonObject>
}

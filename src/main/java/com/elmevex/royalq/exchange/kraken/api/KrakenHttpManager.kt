/*
 * Holds one shared Retrofit setup for Kraken REST calls, plus the websocket URL. The Retrofit
 * instance is built once when the object initialises, with 60-second timeouts, an on-disk cache in
 * the external cache directory, cache interceptors, and the response interceptor that turns Kraken
 * error bodies into exceptions. The service interface is created lazily from that instance on
 * first access, so callers go through apiService or getApiService.
 */
package com.elmevex.royalq.exchange.kraken.api

import com.google.gson.GsonBuilder
import com.elmevex.royalq.MyApp
import com.elmevex.royalq.api.SSLSocketFactoryCompat
import com.elmevex.royalq.api.interceptor.OfflineCacheInterceptor
import com.elmevex.royalq.api.interceptor.OnlineCacheInterceptor

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object KrakenHttpManager {
    /**
     * 1024 * 1024 * 20 = 20,971,520 bytes (20 MiB); the L suffix makes the whole constant a Long.
     */
    private const val MAX_CACHE_SIZE = 1024 * 1024 * 20L
    private var baseUrl = "https://api.kraken.com/"
    private var wsUrl = "wss://ws.kraken.com"
    /**
     * Object properties initialise in declaration order, so baseUrl must be assigned above this
     * line. MyApp's context must also be available when this object is first touched, because
     * getRetrofit uses it for the cache directory.
     */
    private var retrofit: Retrofit = getRetrofit(baseUrl)
    private var service: KrakenApiService? = null
    val apiService @JvmName("apiService") get() = getApiService()


    fun getApiService(): KrakenApiService {
        // Double-checked creation: the second null check inside the lock stops two threads from
        // each creating a service.
        if (service == null) {
            synchronized(KrakenApiService::class) {
                if (service == null) {
                    service = retrofit.create(KrakenApiService::class.java)
                }
            }
        }

        return service!!
    }
    val wsMarketUrl @JvmName("wsMarketUrl") get() = getWsMarketUrl()

    fun getWsMarketUrl():String{
        return wsUrl
    }

    private fun getRetrofit(baseUrl: String): Retrofit {
        val httpClientBuilder = OkHttpClient.Builder()
        httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(60, TimeUnit.SECONDS)
        try {
            // If the compat socket factory cannot be built, the error is printed and the client
            // keeps its default TLS setup.
            httpClientBuilder.sslSocketFactory(SSLSocketFactoryCompat())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        httpClientBuilder
            .cache(Cache(File(MyApp.getContext().getExternalCacheDir(), "HttpCache"), MAX_CACHE_SIZE))
            .addInterceptor(OfflineCacheInterceptor())
            .addNetworkInterceptor(OnlineCacheInterceptor())
        httpClientBuilder.addInterceptor(KrakenResponseInterceptor())
        val retrofit = Retrofit.Builder()
            .client(httpClientBuilder.build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder().serializeNulls().create()
                )
            )
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(baseUrl)
            .build()

        return retrofit
    }
}

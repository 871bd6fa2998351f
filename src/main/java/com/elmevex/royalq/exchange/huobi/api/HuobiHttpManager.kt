/*
 * Holds the single Retrofit client for exchange calls together with mutable REST and websocket
 * hosts. The client is built once at initialization against a fixed host. HuobiHostInterceptor
 * reads getBaseUrl on every request, so setUrl affects later calls without rebuilding. The service
 * proxy is created lazily, and private helpers collect a request's query string and body for HMAC
 * signing.
 */
package com.elmevex.royalq.exchange.huobi.api

import com.google.gson.GsonBuilder
import com.elmevex.royalq.MyApp
import com.elmevex.royalq.api.SSLSocketFactoryCompat
import com.elmevex.royalq.api.interceptor.OfflineCacheInterceptor
import com.elmevex.royalq.api.interceptor.OnlineCacheInterceptor
import com.elmevex.royalq.exchange.binance.HmacSHA256Utils

import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Buffer

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object HuobiHttpManager {
    /**
     * 20 MiB cap for the on-disk HTTP cache.
     */
    private val MAX_CACHE_SIZE: Long = (1024 * 1024 * 20).toLong()
    @get:JvmName("baseUrl") var baseUrl = "https://api.huobi.pro/"
        private set
    private var wsUrl: String = "wss://api.huobi.pro"
    /**
     * Built when the object initializes; later setUrl calls change only the fields that the
     * interceptor and getWsMarketUrl read.
     */
    private var retrofit = getRetrofit("https://api.huobi.pro/")
    private var service: HuobiApiService? = null
    val apiService @JvmName("apiService") get() = getApiService()

    /**
     * Creates the proxy once under a lock on the interface's class object, and returns the stored
     * instance on every later call.
     */
    fun getApiService(): HuobiApiService {
        if (service == null) {
            synchronized(HuobiApiService::class) {
                if (service == null) {
                    service = retrofit.create(HuobiApiService::class.java)
                }
            }
        }
        return service!!
    }

    fun getBaseUrl(): String {
        return baseUrl
    }

    val wsMarketUrl @JvmName("wsMarketUrl") get() = getWsMarketUrl()

    fun getWsMarketUrl(): String {
        return "$wsUrl/ws"
    }

    fun setUrl(baseUrl: String, wsUrl: String) {
        this.baseUrl = "$baseUrl/"
        this.wsUrl = wsUrl
    }

    private fun getRetrofit(baseUrl: String): Retrofit {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(60, TimeUnit.SECONDS)
        builder.writeTimeout(60, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)
        try {
            // If the compat socket factory fails, the client keeps the default factory and the
            // error is only printed.
            builder.sslSocketFactory(SSLSocketFactoryCompat())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Added first among the application interceptors, so host rewriting happens before the
        // cache and response interceptors run.
        builder.addInterceptor(HuobiHostInterceptor())
        val cacheFile = File(MyApp.getContext().externalCacheDir, "HttpCache")
        val cache = Cache(cacheFile, MAX_CACHE_SIZE)
        builder.cache(cache).addInterceptor(OfflineCacheInterceptor())
            .addNetworkInterceptor(OnlineCacheInterceptor())
        // Turns exchange error bodies into HuobiApiException after host rewriting has been
        // applied.
        builder.addInterceptor(HuobiResponseInterceptor())
        // Retrofit tries converters in order, so the scalars converter handles String and
        // primitive types before Gson, which writes nulls when serializing.
        return Retrofit.Builder()
            .client(builder.build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(baseUrl)
            .build()
    }

    /**
     * Passes the query string, the body text and the secret to HmacSHA256Utils.sign.
     */
    private fun sign(request: Request, secretKey: String): String {
        return HmacSHA256Utils.sign(queryString(request), body(request), secretKey)
    }

    private fun queryString(request: Request): String {
        val url = request.url().toString()
        // Takes the text after the last ?, so .../orders?a=1&b=2 gives a=1&b=2; a URL with no ?
        // gives an empty string.
        return if (url.contains("?")) url.substring(url.lastIndexOf("?") + 1) else ""
    }

    private fun body(request: Request): String {
        // A missing body or a write failure yields an empty string, so signing still goes ahead.
        val copy = request.body() ?: return ""
        try {
            val buffer = Buffer()
            copy.writeTo(buffer)
            return buffer.readString(Charset.forName("UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}

/*
 * Holds one Retrofit, built when the object is first used, and lazily creates a single
 * CoinbaseApiService from it. The client has 60-second timeouts, a 20 MiB disk cache with cache
 * interceptors, and CoinbaseResponseInterceptor. The REST and websocket URLs are mutable and are
 * set by resetUrl. The Retrofit keeps the base URL it was built with, so only code that calls
 * getBaseUrl, such as CoinbaseHostInterceptor, sees a change.
 */
package com.elmevex.royalq.exchange.coinbase.api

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

/**
 * Coinbase Api实例管理类
 */
object CoinbaseHttpManager {
    /**
     * Written once, inside the lock in getApiService.
     */
    private var cachedApiService: CoinbaseApiService? = null

    @get:JvmName("baseUrl") var baseUrl = "https://api.exchange.coinbase.com/"
        private set

    private var wsUrl = "wss://ws-feed.exchange.coinbase.com"

    /**
     * 1024 * 20 * 1024 = 20,971,520 bytes.
     */
    private const val MAX_CACHE_SIZE = 1024 * 20L * 1024L

    private val retrofit: Retrofit = getRetrofit("https://api.exchange.coinbase.com/")

    val apiService @JvmName("apiService") get() = getApiService()

    /**
     * The unlocked read is the fast path. Repeating the null check inside the lock stops two
     * threads that both saw null from each creating a service.
     */
    fun getApiService() = cachedApiService ?: synchronized(CoinbaseApiService::class) {
        cachedApiService ?: retrofit.create(CoinbaseApiService::class.java).also { cachedApiService = it }
    }

    fun getBaseUrl() = baseUrl

    val wsMarketUrl @JvmName("wsMarketUrl") get() = getWsMarketUrl()

    fun getWsMarketUrl() = wsUrl

    fun resetUrl() {
        // 服务器地址为测试环境时使用沙盒地址
        if ("https://api.app-server.example" == "http://192.168.31.23:9801") {
            baseUrl = "https://api-public.sandbox.exchange.coinbase.com/"
            wsUrl = "wss://ws-feed-public.sandbox.exchange.coinbase.com"
        } else {
            baseUrl = "https://api.exchange.coinbase.com/"
            wsUrl = "wss://ws-feed.exchange.coinbase.com"
        }
    }

    private fun getRetrofit(url: String): Retrofit {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(60, TimeUnit.SECONDS)
        builder.writeTimeout(60, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)
        //设置https的ssl证书
        try {
            // If this throws, the error is printed and the client keeps OkHttp's default socket
            // factory.
            builder.sslSocketFactory(SSLSocketFactoryCompat())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //缓存设置
        val mCache = Cache(File(MyApp.getContext().externalCacheDir, "HttpCache"), MAX_CACHE_SIZE)
        // The offline interceptor is an application interceptor and runs on every call, including
        // cache hits. The online one runs only for requests that reach the network.
        builder.cache(mCache)
            .addInterceptor(OfflineCacheInterceptor())
            .addNetworkInterceptor(OnlineCacheInterceptor())

        // coinbase返回结构统一处理
        builder.addInterceptor(CoinbaseResponseInterceptor())
        // Scalars is registered first so String results are read as raw text, and other types go
        // to Gson, which also writes null fields when serializing.
        return Retrofit.Builder().client(builder.build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(url).build()
    }
}

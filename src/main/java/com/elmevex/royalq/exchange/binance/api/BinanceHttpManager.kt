/*
 * Holds the active REST and websocket hosts and one Retrofit client that is built once against the
 * mirror base. The client's base never changes, so useExchangeUrl, resetUrl and setUrl only take
 * effect because BinanceHostInterceptor reads baseUrl on every request. Application interceptors
 * are added in this order: host rewrite, timeout, offline cache, then response handling. Online
 * caching is added as a network interceptor. The API service is created lazily on first use.
 */
package com.elmevex.royalq.exchange.binance.api

import com.google.gson.GsonBuilder
import com.elmevex.royalq.MyApp
import com.elmevex.royalq.api.SSLSocketFactoryCompat
import com.elmevex.royalq.api.interceptor.OfflineCacheInterceptor
import com.elmevex.royalq.api.interceptor.OnlineCacheInterceptor
import com.elmevex.royalq.exchange.binance.HmacSHA256Utils

import io.dcloud.baselib.net.request.interceptor.TimeoutInterceptor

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

object BinanceHttpManager {

    /**
     * Must end with "/" because the interceptor appends the path straight onto it.
     */
    var baseUrl = "https://api.proxy-mirror.example/"
        get() = field
        private set
    /**
     * Changing baseUrl later does not rebuild this client.
     */
    private var retrofit: Retrofit

    var wsUrl = "wss://stream.proxy-mirror.example"
        get() = field
        private set

    var isPing = false

    @JvmName("wsUrlOf") fun getWsUrl() = wsUrl

    private const val MAX_CACHE_SIZE = 20 * 1024 * 1024L

    private var service: BinanceApiService? = null
    /**
     * The JvmName annotations on this and the other property getters avoid JVM signature clashes
     * with the explicit getApiService, getWsUrl and isUseExchangeUrl functions.
     */
    val apiService @JvmName("apiService") get() = getApiService()

    init {
        retrofit = getRetrofit("https://api.proxy-mirror.example/")
    }

    /**
     * The second null check inside the lock keeps callers racing on first use from creating more
     * than one instance.
     */
    fun getApiService(): BinanceApiService {
        if (service == null) {
            synchronized(BinanceApiService::class) {
                if (service == null) {
                    service = retrofit.create(BinanceApiService::class.java)
                }
            }
        }
        return service!!
    }

    fun useExchangeUrl() {
        baseUrl = "https://api.binance.com/"
        wsUrl = "wss://stream.binance.com:9443"
    }

    val isUseExchangeUrl @JvmName("useExchangeUrlNow") get() = isUseExchangeUrl()

    @JvmName("setPingTo")
    fun setPing(ping: Boolean) {
        isPing = ping
    }

    fun isUseExchangeUrl(): Boolean {
        return baseUrl == "https://api.binance.com/"
    }

    fun resetUrl() {
        if ("https://api.quant-app.example" == "http://192.168.31.23:9801") {
            baseUrl = "https://testnet.binance.vision/"
            wsUrl = "wss://testnet.binance.vision"
        } else {
            baseUrl = "https://api.proxy-mirror.example/"
            wsUrl = "wss://stream.proxy-mirror.example"
        }
    }

    fun setUrl(baseUrl: String, wsUrl: String) {
        this.baseUrl = "$baseUrl/"
        this.wsUrl = wsUrl
    }

    private fun getRetrofit(url: String): Retrofit {
        val builder = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)

        // If creating the factory throws, the error is printed and OkHttp keeps its default SSL
        // socket factory.
        try {
            builder.sslSocketFactory(SSLSocketFactoryCompat())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        /**
         * 重定向拦截器
         */
        builder.addInterceptor(BinanceHostInterceptor())

        /**
         * 动态设置超时时间
         */
        builder.addInterceptor(TimeoutInterceptor())

        // The cache holds 20 × 1024 × 1024 = 20,971,520 bytes in "HttpCache" under the external
        // cache directory.
        builder.cache(
            Cache(
                File(MyApp.getContext().externalCacheDir, "HttpCache"),
                MAX_CACHE_SIZE
            )
        )
            .addInterceptor(OfflineCacheInterceptor())
            .addNetworkInterceptor(OnlineCacheInterceptor())

        /**
         * 响应拦截器
         */
        builder.addInterceptor(BinanceResponseInterceptor())

        // Scalars is registered before Gson, so String return types get the raw body and other
        // types are parsed by a Gson that serializes nulls.
        return Retrofit.Builder()
            .client(builder.build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                )
            )
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(url)
            .build()
    }

    /**
     * 对请求参数和请求体做 HmacSHA256 签名
     */
    private fun sign(request: Request, secretKey: String): String {
        // Signs the URL query string and the request body with the secret.
        return HmacSHA256Utils.sign(
            queryString(request),
            body(request),
            secretKey
        )
    }

    private fun queryString(request: Request): String {
        var query = ""
        val url = request.url().toString()
        if (url.contains("?")) {
            // Takes the text after the last "?", so ".../order?symbol=BTCUSDT&timestamp=1" gives
            // "symbol=BTCUSDT&timestamp=1". With no "?" the result is empty.
            query = url.substring(url.lastIndexOf("?") + 1)
        }
        return query
    }

    private fun body(request: Request): String {
        val requestBody = request.body()
        if (requestBody != null) {
            try {
                val buffer = Buffer()
                // Copies the body into a buffer and reads it back as UTF-8. Any failure, or a
                // missing body, gives "".
                requestBody.writeTo(buffer)
                return buffer.readString(Charset.forName("UTF-8"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return ""
    }
}

/*
 * Builds one Retrofit instance when the object is first used and lazily creates a single
 * ApiService from it. Application interceptors run in the order added: fixed headers, then the
 * bearer token, then the host rewrite, then the offline cache fallback, and last the error-code
 * check, which sits nearest the network and cache. The online cache interceptor runs only on
 * network responses, before they are cached.
 */
package com.elmevex.royalq.api

import com.google.gson.GsonBuilder
import com.elmevex.royalq.MyApp
import com.elmevex.royalq.api.interceptor.HostInterceptor
import com.elmevex.royalq.api.interceptor.OfflineCacheInterceptor
import com.elmevex.royalq.api.interceptor.OnlineCacheInterceptor
import com.elmevex.royalq.api.interceptor.ResponseInterceptor
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.net.request.interceptor.HeaderInterceptor
import io.dcloud.baselib.util.AppUtils
import io.dcloud.component.common.utils.UserInfo
import java.io.File
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object HttpManager {
    /**
     * 定义请求超时时间
     */
    private const val CONNECT_TIMEOUT: Long = 60
    private const val READ_TIMEOUT: Long = 60
    private const val WRITE_TIMEOUT: Long = 60

    /**
     * 定义缓存空间
     */
    private const val MAX_CACHE_SIZE = (20 * 1024 * 1024).toLong()
    private var baseUrl = "https://api.trading.example"
    /**
     * Built once when the object is initialised; baseUrl is read only here.
     */
    private var retrofit = getRetrofit(baseUrl)
    private var service: ApiService? = null
    /**
     * JvmName avoids a JVM signature clash between this getter and getApiService.
     */
    val apiService @JvmName("apiService") get() = getApiService()

    fun getApiService(): ApiService {
        // The outer check skips the lock once the service exists; the inner check stops two
        // threads that both saw null from each creating a service.
        if (service == null) {
            synchronized(ApiService::class) {
                if (service == null) {
                    service = retrofit.create(ApiService::class.java)
                }
            }
        }
        return service!!
    }

    private fun getRetrofit(baseUrl: String): Retrofit {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        clientBuilder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)

        try {
            clientBuilder.sslSocketFactory(SSLSocketFactoryCompat() as SSLSocketFactory)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        /**
         * Header拦截器
         */
        val headerInterceptor = HeaderInterceptor.Builder()
            .addHeader("Accept-Language", UserInfo.getInstance().getUserLanguage())
            .addHeader("version", AppUtils.getAppVersionName() ?: "1.0.0")
            // 统一添加header
            .addHeader("device", AppUtils.getSystemDevice())
            .addHeader("device_id", AppUtil.getAppDeviceId())
            .build()
        // These header values are evaluated once here and stay fixed for the life of this client.
        clientBuilder.addInterceptor(headerInterceptor)

        // The token is read on every request; a null or empty token sends no Authorization header.
        clientBuilder.addInterceptor { chain ->
            val original = chain.request()
            val requestBuilder = original.newBuilder()
            val newServerToken: String? = UserInfo.getInstance().token
            if (!newServerToken.isNullOrEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer " + newServerToken)
            }
            chain.proceed(requestBuilder.build())
        }

        clientBuilder.addInterceptor(HostInterceptor())

        /**
         * 缓存Interceptor拦截器 ********************************
         */
        clientBuilder.cache(Cache(File(MyApp.getContext().externalCacheDir, "HttpCache"), MAX_CACHE_SIZE))
            .addInterceptor(OfflineCacheInterceptor())
            .addNetworkInterceptor(OnlineCacheInterceptor())

        // The cache above is capped at 20 * 1024 * 1024 = 20,971,520 bytes. Because it is added
        // last, this check sees every response, from network or cache, before the other
        // interceptors do.
        clientBuilder.addInterceptor(ResponseInterceptor())

        // Scalars is registered before Gson so String and primitive bodies stay plain text;
        // serializeNulls keeps null fields in request JSON.
        val retrofit = Retrofit.Builder()
            .client(clientBuilder.build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(baseUrl)
            .build()

        return retrofit
    }

}

/*
 * Builds one Retrofit client for MemberApiService when the object is first initialized, and hands
 * out a single service instance created on first request under a lock. The OkHttp client adds
 * fixed headers, a per-request bearer token, a disk cache with cache interceptors and a response
 * interceptor. Retrofit then adds scalar and Gson converters and RxJava 2 call adapters on top of
 * it.
 */
package com.elmevex.royalq.login.api

import com.google.gson.GsonBuilder
import com.elmevex.royalq.MyApp
import com.elmevex.royalq.api.SSLSocketFactoryCompat
import com.elmevex.royalq.api.interceptor.OfflineCacheInterceptor
import com.elmevex.royalq.api.interceptor.OnlineCacheInterceptor
import com.elmevex.royalq.api.interceptor.ResponseInterceptor
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.net.request.interceptor.HeaderInterceptor
import io.dcloud.baselib.util.AppUtils
import io.dcloud.component.common.utils.UserInfo
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object MemberHttpManager {

    private var baseUrl: String = "https://api.service.example"

    private const val MAX_CACHE_SIZE: Long = 20 * 1024 * 1024

    private var service: MemberApiService? = null
    /**
     * Given the JVM name apiService because its default getter name would clash with
     * getApiService().
     */
    val apiService @JvmName("apiService") get() = getApiService()

    /**
     * Built during object initialization, after baseUrl is set, so the first touch of
     * MemberHttpManager builds the whole client, including the cache directory lookup through
     * MyApp.getContext().
     */
    private var retrofit: Retrofit = getRetrofit(baseUrl)

    fun getApiService(): MemberApiService {
        if (service == null) {
            synchronized(MemberApiService::class) {
                if (service == null) {
                    service = retrofit.create(MemberApiService::class.java)
                }
            }
        }
        return service!!
    }

    private fun getRetrofit(baseUrl: String): Retrofit {
        //创建OkhttpClient
        val okBuilder = OkHttpClient.Builder()
        okBuilder.apply {
            this.connectTimeout(60, TimeUnit.SECONDS)
            this.writeTimeout(60, TimeUnit.SECONDS)
            this.readTimeout(60, TimeUnit.SECONDS)
        }
        // If SSLSocketFactoryCompat cannot be constructed, the error is only printed and the
        // client keeps OkHttp's default socket factory.
        try {
            okBuilder.sslSocketFactory(SSLSocketFactoryCompat())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // These header values are evaluated once, when the client is built, so a later change of
        // user language does not reach Accept-Language.
        okBuilder.addInterceptor(
            HeaderInterceptor.Builder()
                .addHeader("Accept-Language",UserInfo.getInstance().getUserLanguage())
                .addHeader("version",AppUtils.getAppVersionName() ?: "1.0.0")
                .addHeader("device",AppUtils.getSystemDevice())
                .addHeader("device_id",AppUtil.getAppDeviceId())
                .build()
        )
        okBuilder.addInterceptor(Interceptor{ chain ->
            val builder: Request.Builder = chain.request().newBuilder()
            val token = UserInfo.getInstance().token
            // The token is read on every request; a request that already has Authorization, such
            // as setUserProblems with an explicit value, keeps it, and a null or empty token adds
            // nothing.
            if (token.isNullOrEmpty() == false && chain.request().header("Authorization") == null) {
                builder.addHeader("Authorization", "Bearer " + token)
            }
            chain.proceed(builder.build())
        })
        val cacheFile = File(MyApp.getContext().externalCacheDir, "HttpCache")
        val cache = Cache(cacheFile, MAX_CACHE_SIZE)
        // The cache holds up to 20 * 1024 * 1024 = 20,971,520 bytes in the HttpCache folder.
        // OfflineCacheInterceptor runs ahead of the cache as an application interceptor, while
        // OnlineCacheInterceptor runs only on requests that reach the network.
        okBuilder.cache(cache).addInterceptor(OfflineCacheInterceptor()).addNetworkInterceptor(
            OnlineCacheInterceptor()
        )
        okBuilder.addInterceptor(ResponseInterceptor())
        //创建Retrofit
        val retrofit = Retrofit.Builder()
            .client(okBuilder.build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(baseUrl)
            .build()
        return retrofit
    }
}

/*
 * Reads each response body without consuming it. For a non-200 status whose body is a JSON object
 * with a "message" field, it throws CoinbaseApiException with that message and the request path.
 * Other responses, including non-JSON error bodies, are returned unchanged.
 */
package com.elmevex.royalq.exchange.coinbase.api

import android.util.Log
import org.json.JSONObject
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import okhttp3.Interceptor
import okhttp3.Response
import okio.BufferedSource

/**
 * Retrofit的拦截器，处理返回的数据的流程
 * 因最终返回的数据类型未知，只能在此对公共异常进行处理
 */

class CoinbaseResponseInterceptor : Interceptor {

    private val UTF8 = Charset.forName("UTF-8")
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val response: Response
        response = chain.proceed(originalRequest)
        val responseBody = response.body()!!
        val source: BufferedSource? = responseBody.source()
        // Buffers the whole body so a clone can be read while the original stays readable for the
        // converter.
        source?.request(Long.MAX_VALUE)
        val buffer = source?.buffer()
        var charset: Charset? = UTF8
        val contentType = responseBody.contentType()
        if (contentType != null) {
            try {
                // Uses the charset from Content-Type, falling back to UTF-8 when none is declared.
                charset = contentType.charset(UTF8)
            } catch (e: UnsupportedCharsetException) {
                e.printStackTrace()
            }

        }
        val responseBodyString = buffer?.clone()?.readString(charset!!)

        val jsonObject = getJsonObject(responseBodyString)

        if (response.code() != 200) {
            if (jsonObject != null && jsonObject.has("message")) {
                Log.i("okhttp", "response: $jsonObject")
                val errMsg = jsonObject.optString("message")
                val path = originalRequest.url().encodedPath()
                // Thrown from the interceptor, it reaches the caller of the call in place of a
                // response, and its msg picks the toast.
                throw CoinbaseApiException(msg = errMsg, url = path)
            }
        }
        return response
    }


    /**
     * Null, empty and non-object bodies, such as a JSON array, give null, so they never trigger
     * the exception.
     */
    private fun getJsonObject(content: String?): JSONObject? {
        if (content == null || content.isEmpty()) {
            return null
        }
        return try {
            JSONObject(content)
        } catch (e: Exception) {
            null
        }
    }
}

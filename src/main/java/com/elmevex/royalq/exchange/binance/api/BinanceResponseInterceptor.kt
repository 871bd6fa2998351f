/*
 * Checks each response passing through the OkHttp chain for an error payload. It buffers the body,
 * reads a copy as text in the response charset, and parses it as a JSON object. A non-200
 * status_code or code field becomes a thrown BianApiException. Any other response is returned
 * untouched, including one whose body is empty or not a JSON object.
 */
package com.elmevex.royalq.exchange.binance.api

import android.util.Log
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

/**
 * 币安错误拦截器
 */
class BinanceResponseInterceptor : Interceptor {
    private val UTF8 = Charset.forName("UTF-8")

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val responseBody = response.body()
        val source = responseBody!!.source()
        // Pulls the whole body into the source's buffer, so the buffer holds all of it.
        source.request(Long.MAX_VALUE)
        val buffer = source.buffer
        var charset = UTF8
        val contentType = responseBody.contentType()
        if (contentType != null) {
            try {
                charset = contentType.charset(UTF8)
            } catch (e: UnsupportedCharsetException) {
                e.printStackTrace()
            }
        }
        // Reads from a clone, so the original buffer stays unread and the caller can still consume
        // the body.
        var bodyString = buffer.clone().readString(charset!!)
        var jsonObject = getJsonObject(bodyString)
        if (jsonObject != null) {
            // status_code is checked first, so it wins when both fields are present. A non-numeric
            // value reads as 0 and also throws.
            if (jsonObject.has("status_code") && (jsonObject.optInt("status_code") != 200)) {
                Log.i("okhttp", "response: $jsonObject")
                val statusCode = jsonObject.optInt("status_code")
                val message = jsonObject.optString("message")
                val url = request.url().encodedPath()
                throw BianApiException(statusCode, message, url)
            }
            if (jsonObject.has("code") && (jsonObject.optInt("code") != 200)) {
                Log.i("okhttp", "response: $jsonObject")
                val statusCode = jsonObject.optInt("code")
                val message = jsonObject.optString("msg")
                val url = request.url().encodedPath()
                throw BianApiException(statusCode, message, url)
            }
        }
        return response
    }

    private fun getJsonObject(bodyString: String): JSONObject? {
        if (bodyString.isEmpty()) {
            return null
        }
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(bodyString)
        } catch (e: Exception) {

        }
        return jsonObject
    }
}

/*
 * OkHttp interceptor that inspects each Kraken response body and throws KrakenApiException when
 * the JSON carries a non-empty error array. It reads a copy of the buffered body, so Retrofit can
 * still consume the original response downstream.
 */
package com.elmevex.royalq.exchange.kraken.api

import android.util.Log

import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException

import okhttp3.Interceptor
import okhttp3.Response

import org.json.JSONObject

class KrakenResponseInterceptor : Interceptor {
    private val UTF8 = Charset.forName("UTF-8")
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val responseBody = response.body()!!
        val source = responseBody.source()
        // Buffers the whole body. Reading from a clone of the buffer leaves the bytes in place for
        // the converter.
        source.request(Long.MAX_VALUE)
        val buffer = source.buffer;
        var charset = UTF8
        val contentType = responseBody.contentType()
        if (contentType != null) {
            try {
                // Falls back to UTF-8 when the content type names no charset, and also keeps UTF-8
                // when the named charset is unsupported.
                charset = contentType!!.charset(UTF8)
            } catch (e: UnsupportedCharsetException) {
                e.printStackTrace()
            }
        }

        val json = buffer.clone().readString(charset)
        val jsonObject = getJsonObject(json)
        // Kraken reports failures as a non-empty "error" array in the body
        if (jsonObject != null) {
            if (jsonObject.has("error")) {
                val errorArray = jsonObject.optJSONArray("error")
                if(errorArray?.length()?:0 > 0){
                    Log.i("okhttp", jsonObject.toString())
                    val errorMsg = jsonObject.optJSONArray("error")!!.getString(0)
                    // Only the first message is used, and the exception propagates to the caller
                    // in place of the response.
                    throw KrakenApiException(errorMsg,request.url().encodedPath())
                }

            }
        }
        return response
    }

    private fun getJsonObject(jsonString: String?): JSONObject? {
        // Empty or non-object bodies, such as a JSON array, give null, and the response then
        // passes through unchanged.
        if (jsonString == null || jsonString.isEmpty()) {
            return null
        }

        try {
            return JSONObject(jsonString)
        } catch (e: Exception) {
            return null
        }

    }

}

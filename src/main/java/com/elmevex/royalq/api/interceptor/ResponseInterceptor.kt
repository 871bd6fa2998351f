/*
 * Reads each response body as text without consuming it and throws ApiException when the body is a
 * JSON object whose code is not 200. Anything else, including non-JSON, arrays and empty bodies,
 * is returned unchanged for Retrofit to convert.
 */
package com.elmevex.royalq.api.interceptor

import android.util.Log
import io.dcloud.baselib.net.request.exception.ApiException
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ResponseInterceptor : Interceptor {
    private val UTF8 = Charset.forName("UTF-8")

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val response = chain.proceed(request)
        val responseBody = response.body()!!
        val source = responseBody.source()
        // Buffers the whole body; reading a clone below leaves the original unread for the
        // converter.
        source.request(Long.MAX_VALUE) // Buffer the entire body.
        val buffer = source.buffer()
        var charset: Charset? = UTF8
        val contentType = responseBody.contentType()
        if (contentType != null) {
            try {
                // Falls back to UTF-8 when the content type names no charset; an unsupported
                // charset is printed and UTF-8 is kept.
                charset = contentType.charset(UTF8)
            } catch (e: UnsupportedCharsetException) {
                e.printStackTrace()
            }
        }
        val result = buffer.clone().readString(charset!!)
        val json = getJsonObject(result)
        json?.let { jsonObject ->
            jsonObject.takeIf { it.has("code") }
                ?.takeIf {
                    // optInt turns a non-numeric code into 0, which throws, while "200" given as a
                    // string counts as success.
                    it.optInt("code") != 200 // 200代表响应成功
                }
                ?.let {
                    Log.i("okhttp", "response: $it")
                    val errorCode = it.optInt("code")
                    // data becomes the error message and msg the server message, each "" if
                    // absent; for example {"code":401,"msg":"m","data":"d"} throws
                    // ApiException(401, "d", "m", path).
                    val errorMsg = it.optString("data")
                    val serverMsg = it.optString("msg")
                    throw ApiException(errorCode, errorMsg, serverMsg, request.url().encodedPath())
                }
        }
        return response
    }

    private fun getJsonObject(str: String): JSONObject? {
        if (str == "") return null
        return try {
            JSONObject(str)
        } catch (e: Exception) {
            null
        }
    }
}

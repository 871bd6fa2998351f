/*
 * Reads every response body as JSON and throws HuobiApiException when the body has an err-code
 * other than 200. Exchange-level failures therefore become errors even when the HTTP status
 * succeeds. The body is read from a clone of the fully buffered source, which leaves the original
 * bytes for Retrofit's converters.
 */
package com.elmevex.royalq.exchange.huobi.api

import android.util.Log

import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response

import org.json.JSONObject

class HuobiResponseInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        return chain.request().let {
            val response = chain.proceed(it)
            response.apply {
                body()!!.let { responseBody ->
                    val source = responseBody.source().apply { request(Long.MAX_VALUE) }
                    val buffer = source.buffer()
                    var charset = UTF8
                    val contentType: MediaType? = responseBody.contentType()
                    contentType?.let {
                        try {
                            // Uses UTF-8 when the content type names no charset.
                            charset = contentType.charset(UTF8)
                        } catch (e: UnsupportedCharsetException) {
                            e.printStackTrace()
                        }
                    }
                    // An empty or non-JSON body yields null, and the response passes through
                    // untouched. optInt gives 0 for a non-numeric code such as "bad-request", and
                    // since 0 is not 200, such a body throws.
                    getJsonObject(buffer.clone().readString(charset))
                        ?.takeIf { jsonObject ->
                            // 判断是否有huobi错误码
                            jsonObject.has("err-code")
                        }
                        ?.takeIf { jsonObject ->
                            // 判断错误码
                            jsonObject.optInt("err-code") != 200
                        }
                        ?.also { jsonObject ->
                            Log.i("okhttp", "response: $jsonObject")
                        }
                        ?.apply {
                            val err_code = optString("err-code")
                            val err_msg = optString("err-msg")
                            val url = it.url().encodedPath()
                            // Closed before throwing, because no caller will receive this response
                            // to close it.
                            response.close()
                            throw HuobiApiException(
                                err_code,
                                err_msg,
                                url
                            )
                        }
                }
            }
        }
    }

    /**
     * 是否是json
     */
    private fun getJsonObject(text: String?): JSONObject? {
        // Any parse failure, including a body that is a JSON array, returns null.
        return if (text.isNullOrEmpty()) {
            null
        } else {
            try {
                JSONObject(text)
            } catch (e: Exception) {
                null
            }
        }
    }

    private val UTF8 = Charset.forName("UTF-8")
}

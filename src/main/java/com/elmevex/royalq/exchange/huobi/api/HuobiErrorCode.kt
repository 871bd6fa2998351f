/*
 * Turns failures from exchange calls into toast messages built from string resources of the
 * application's base context. showErrorCode sorts the throwable by type. Exchange errors go to
 * showHuobiApiException. HTTP failures and parse errors go to onException with a numeric code, and
 * network failures go to onException without one.
 */
package com.elmevex.royalq.exchange.huobi.api

import com.google.gson.JsonParseException
import com.elmevex.royalq.R

import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.Utils

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.ParseException

import org.json.JSONException

import retrofit2.HttpException

object HuobiErrorCode {
    /**
     * Throwable types not matched below fall through every branch and show nothing; the three
     * parse exception types share the code 1001.
     */
    fun showErrorCode(e: Throwable) {
        if (e is HuobiApiException) {
            showHuobiApiException(e)
        } else if (e is HttpException) {
            onException(e.code())
        } else if (e is ConnectException || e is UnknownHostException) {
            onException()
        } else if (e is InterruptedIOException) {
            onException()
        } else if (e is JsonParseException || e is JSONException || e is ParseException) {
            onException(1001)
        }
    }

    /**
     * With a code, the toast joins R.string.huobi, a dash, R.string.error_connect and the number,
     * so an HTTP 503 ends in 503. A null code shows the generic network message. Nothing is shown
     * when the base context is null.
     */
    fun onException(code: Int? = null) {
        val context = Utils.getApp().baseContext
        if (code != null) {
            if (context != null) {
                context.showToast(
                    context.getString(R.string.huobi) + "-" + context.getString(R.string.error_connect) + code
                )
            }
        } else {
            if (context != null) {
                context.showToast(context.getString(R.string.error_network))
            }
        }
    }

    private fun showHuobiApiException(e: HuobiApiException) {
        val context = Utils.getApp().baseContext
        // The message prefix is checked before the code, so a no-permission signature error gets
        // its own message even if its code is api-signature-not-valid.
        if (e.err_msg?.startsWith("Signature not valid: API key has no permission") == true) {
            if (context != null) {
                context.showToast(context.getString(R.string.bind_api_invalid))
            }
        } else if (e.err_code == "api-signature-not-valid") {
            if (context != null) {
                context.showToast(context.getString(R.string.bind_api_error))
            }
        } else {
            if (context != null) {
                context.showToast("huobi error: " + e.err_code)
            }
        }
    }
}

/*
 * Turns a failed request's throwable into a toast. Coinbase API errors are matched by their
 * message text, HTTP errors show their status code, connection and timeout errors show a general
 * network message, and parse errors show code 1001. Every toast uses the base context from
 * Utils.getApp(), and nothing is shown if that context is null.
 */
package com.elmevex.royalq.exchange.coinbase.api

import android.content.Context
import com.google.gson.JsonParseException
import com.elmevex.royalq.R
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.Utils
import org.json.JSONException
import retrofit2.HttpException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.ParseException

/**
 *  全局的错误处理
 */
object CoinbaseErrorCode {

    /**
     * Throwables of any other type match no branch, so no toast is shown.
     */
    fun showErrorCode(e: Throwable) {
        if (e is CoinbaseApiException) {
            showCoinbaseApiException(e)
        } else if (e is HttpException) {
            // CoinbaseResponseInterceptor already turns non-200 JSON bodies with a message into
            // CoinbaseApiException, so this branch sees the remaining failures. A 404, for
            // example, shows the Coinbase name, "-", the connect-error text and 404.
            onException(e.code())
        } else if (e is ConnectException || e is UnknownHostException) {
            // 连接错误
            onException()
        } else if (e is InterruptedIOException) {
            // 连接超时
            onException()
        } else if (e is JsonParseException || e is JSONException || e is ParseException) {
            // 解析错误
            onException(1001)
        }
    }

    /**
     * Null selects the plain network message. A number is appended after the Coinbase name and the
     * connect-error text.
     */
    fun onException(unknownError: Int? = null) {
        val application: Context? = Utils.getApp().baseContext
        if (unknownError == null) {
            application ?: return
            application.showToast(application.getString(R.string.error_network))
        } else {
            application ?: return
            application.showToast(application.getString(R.string.coinbase) + "-" + application.getString(R.string.error_connect) + unknownError)
        }
    }

    private fun showCoinbaseApiException(e: CoinbaseApiException) {
        val application: Context? = Utils.getApp().baseContext
        // Only these four exact strings get localized text, and "Forbidden" and the IP whitelist
        // message share the invalid-API text. Each case returns early so the generic toast below
        // is skipped.
        when (e.msg) {
            "Invalid API Key" -> {
                application ?: return
                application.showToast(application.getString(R.string.bind_api_error))
                return
            }
            "Invalid Passphrase" -> {
                application ?: return
                application.showToast(application.getString(R.string.bind_passphrase_error))
                return
            }

            "Forbidden" -> {
                application ?: return
                application.showToast(application.getString(R.string.bind_api_invalid))
                return
            }

            "IP does not match IP whitelist" -> {
                application ?: return
                application.showToast(application.getString(R.string.bind_api_invalid))
                return
            }
        }

        application ?: return
        // Any other message, including null, is shown raw after a fixed prefix.
        application.showToast("coinbase error: ${e.msg}")
    }

}

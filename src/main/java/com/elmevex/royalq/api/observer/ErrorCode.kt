/*
 * Turns a failed request's Throwable into user feedback. showErrorCode sorts the exception by type
 * and routes it either to showApiException or to onException, which picks a string resource and
 * shows a toast through the application's base context. An API code of 600 instead posts a
 * token-expired event on RxBus, and a few cases stay silent.
 */
package com.elmevex.royalq.api.observer

import android.content.Context
import android.util.Log
import com.google.gson.JsonParseException
import com.elmevex.royalq.R
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.Utils
import org.json.JSONException
import retrofit2.HttpException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.ParseException

/**
 * 错误异常统一处理类
 */
object ErrorCode {
    fun showErrorCode(e: Throwable) {
        Log.d("okhttp", "error: ${e.message}")
        // Exception types not listed fall to the empty else branch, so they are only logged above
        // and show nothing.
        when (e) {
            is ApiException -> {
                showApiException(e)
            }
            is HttpException -> {
                onException(e.code())
            }
            is ConnectException,
            is UnknownHostException -> {
                onException()
            }
            is InterruptedIOException -> {
                onException()
            }
            is JsonParseException,
            is JSONException,
            is ParseException -> {
                // Parse failures reuse the HTTP path with code 1001, so the toast reads the
                // error_connect text followed by 1001.
                onException(1001)
            }
            else -> {
                //其他异常不提示
            }

        }


    }

    fun onException(code: Int? = null) {
        val baseContext: Context? = Utils.getApp().baseContext
        // 503 is checked before the generic non-null branch. A null code, as passed for connection
        // or timeout errors, shows error_network.
        when {
            code == 503 -> {
                baseContext?.apply {
                    val errorConnect = getString(R.string.request_ban_tips)
                    showToast(errorConnect)
                }
            }
            code != null -> {
                // When baseContext is null, no branch shows a toast.
                baseContext?.apply {
                    val errorConnect = getString(R.string.error_connect)
                    showToast("$errorConnect$code")
                }
            }
            else -> {
                baseContext?.apply {
                    val errorConnect = getString(R.string.error_network)
                    showToast(errorConnect)
                }
            }
        }
    }

    private fun showApiException(e: ApiException) {
        val msg = e.msg
        val baseContext: Context? = Utils.getApp().baseContext
        when {
            // The code checks run before the message check, so for codes 600 and 201 msg is
            // ignored entirely.
            e.code == 600 -> RxBus.getInstance().post(RxBusBean(BusConstants.BUS_TOKEN_EXPIRED))
            e.code == 201 -> {
                //201 不提示
            }
            msg.isNullOrEmpty() -> {
                //如果信息不存在则显示默认错误
                baseContext?.apply {
                    val errorConnect = getString(R.string.error_connect)
                    showToast(errorConnect)
                }
            }
            else -> {
                baseContext?.apply {
                    showToast(msg)
                }
            }
        }
    }
}

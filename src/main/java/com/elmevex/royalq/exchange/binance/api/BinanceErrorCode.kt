/*
 * Turns network and API failures into toast messages, with the text chosen by the type of the
 * throwable. API errors map selected codes to string resources. HTTP and parse failures show a
 * connect-error toast with a number appended, and connection or timeout failures show a general
 * network message.
 */
package com.elmevex.royalq.exchange.binance.api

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

object BinanceErrorCode {

    /**
     * 异常处理
     */
    fun showErrorCode(e: Throwable) {
        // Any throwable that matches none of these branches shows no toast.
        if (e is BianApiException) {
            showBinanceApiException(e)
        } else if (e is HttpException) {
            onException(e.code())
        } else if (e is ConnectException || e is UnknownHostException) { //连接错误
            onException()
        } else if (e is InterruptedIOException) {//  连接超时
            onException()
        } else if (e is JsonParseException || e is JSONException || e is ParseException) {   //解析错误
            // Parse failures use the coded toast with 1001 as their number.
            onException(1001)
        }

    }

    /**
     * 网络连接异常
     */
    fun onException(code: Int? = null) {
        val mContext = Utils.getApp().baseContext
        // With a code the toast joins the two strings and appends the number, so HTTP 502 ends in
        // "…502". Without a code it shows the general network message.
        code?.also {
            mContext?.apply {
                mContext.showToast(
                    mContext.getString(R.string.binance) + "-" + mContext.getString(R.string.error_connect) + code
                )
            }
        } ?: kotlin.run {
            mContext?.apply {
                mContext.showToast(mContext.getString(R.string.error_network))
            }
        }
    }

    /**
     * 币安api异常
     */
    private fun showBinanceApiException(e: BianApiException) {
        val mContext = Utils.getApp().baseContext
        // -2015 gets the invalid-binding message and -1022 and -2014 share the binding-error
        // message. Any other code is shown raw.
        when (e.code) {
            -2015 -> {
                mContext?.apply {
                    mContext.showToast(mContext.getString(R.string.bind_api_invalid))
                }
            }
            -1022, -2014 -> {
                mContext?.apply {
                    mContext.showToast(mContext.getString(R.string.bind_api_error))
                }
            }
            else -> {
                mContext?.apply {
                    mContext.showToast(
                        "binance error: ${e.code}"
                    )
                }
            }
        }
    }
}

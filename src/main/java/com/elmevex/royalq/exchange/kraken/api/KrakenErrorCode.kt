/*
 * Turns failures from Kraken requests into toast messages. API errors raised by the response
 * interceptor map to specific strings for two known messages. HTTP failures show the connection
 * error plus the status code, network and timeout failures show that error alone, and parse
 * failures show it with code 1001.
 */
package com.elmevex.royalq.exchange.kraken.api

import android.content.Context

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

object KrakenErrorCode {

    fun showErrorCode(e: Throwable) {
        // Throwable types not listed in this chain produce no toast.
        if (e is KrakenApiException) {
            showKrakenApiException(e)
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

    fun onException(code: Int? = null) {
        // Nothing is shown when the application's base context is null. The code is appended
        // directly after the message text, so a 404 shows the connect message followed by 404.
        val context = Utils.getApp().baseContext;
        if (code == null) {
            context?.let { it.showToast(context.getString(R.string.error_connect)) }
        } else {
            context?.let { it.showToast(context.getString(R.string.error_connect) + code) }
        }
    }

    private fun showKrakenApiException(e: KrakenApiException) {
        val context = Utils.getApp().baseContext;
        if (e.msg == "EAPI:Invalid key") {
            context?.let { it.showToast(context.getString(R.string.bind_api_error)) }
        } else if (e.msg == "EGeneral:Permission denied") {
            context?.let { it.showToast(context.getString(R.string.bind_api_invalid)) }
        } else {
            context?.let { it.showToast("kraken error: ${e.msg}") }
        }
    }
}

/*
 * Saves the token passed in to preferences only once the request succeeds. On error, nothing is
 * stored.
 */
package com.elmevex.royalq

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver

import io.dcloud.baselib.util.SPUtils

class FcmTokenObserver(private val token: String) : DefaultObserver<JsonObject>() {
    override fun onSuccess(t: JsonObject) {
        SPUtils.getInstance().put("sp_fcm_token", token)
    }

    override fun onError(e: Throwable) {
    }
}

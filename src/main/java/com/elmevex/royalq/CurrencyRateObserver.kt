/*
 * Handles a currency-rate response by saving the raw rates object in preferences and setting the
 * shared current rate for the currency given to the constructor; errors are ignored.
 */
package com.elmevex.royalq

import com.alibaba.fastjson.JSONObject
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.util.SPUtils
import java.util.Locale

class CurrencyRateObserver(private val currency: String) : DefaultObserver<JsonObject>(){
    override fun onSuccess(t: JsonObject) {
        // A missing or JSON-null rates field falls back to "{}", so the map and the saved value
        // are both empty objects.
        val map: Map<String, Any?> = JSONObject.parseObject(t["rates"]?.takeUnless { it.isJsonNull }?.toString() ?: "{}",
            object : TypeToken<Map<String, Any?>>() {}.type)
        SPUtils.getInstance().put("sp_currency_rate", t["rates"]?.takeUnless { it.isJsonNull }?.toString() ?: "{}")
        // The key is upper-cased with the root locale, so "usd" finds "USD". A missing key sets
        // the rate to null.
        SystemCenter.getInstance().currencyRate = map[currency.toUpperCase(Locale.ROOT)]?.toString()
    }

    override fun onError(e: Throwable) {

    }

}

/*
 * Observer for a settings request that ignores both the result and any error.
 */
package com.elmevex.royalq

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver

class UsersSettingObserver : DefaultObserver<JsonObject>() {
    override fun onSuccess(t: JsonObject) {}
    override fun onError(e: Throwable) {}
}

/*
 * Subscribes to a like request's JSON reply and takes no action on success.
 */
package com.elmevex.royalq.circle

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver

class ContentLikeObserver : DefaultObserver<JsonObject>() {

    override fun onSuccess(t: JsonObject) {
    }

}

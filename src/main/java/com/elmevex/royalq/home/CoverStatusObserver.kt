/*
 * When a request succeeds, this observer writes the given cover status onto every bean in the
 * list. It then has the fragment sort its current tab show list.
 */
package com.elmevex.royalq.home

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.module.SymbolsBean

class CoverStatusObserver(private val list: List<SymbolsBean>, private val coverStatus: String, private val fragment: SymbolFragment) : DefaultObserver<JsonObject>() {
    override fun onSuccess(t: JsonObject) {
        // The response body t is never read, so a successful call is enough to apply the status.
        list.forEach { bean ->
            bean.coverStatus = coverStatus
        }
        fragment.sortSymbols(fragment.getTabShowList())
    }
}

/*
 * After a successful batch request, writes the given loop value into every SymbolsBean in the
 * list. It then passes the fragment's current tab list to sortSymbols, so the new values are set
 * before sorting.
 */
package com.elmevex.royalq.home

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.module.SymbolsBean

class SetLoopBatchObserver(
    private val list: List<SymbolsBean>,
    private val loop: Int,
    private val fragment: SymbolFragment
) : DefaultObserver<JsonObject>() {
    override fun onSuccess(t: JsonObject) {
        list.forEach {
            it.loop = loop
        }
        fragment.sortSymbols(
            fragment.getTabShowList()
        )
    }
}

/*
 * A no-argument callback that passes its stored list to the fragment's sellAll.
 */
package com.elmevex.royalq.home

import com.elmevex.royalq.module.SymbolsBean

class SellAllAction(private val fragment: SymbolFragment, private val qtyList: List<SymbolsBean>) : () -> Unit {
    override fun invoke() {
        fragment.sellAll(qtyList)
    }
}

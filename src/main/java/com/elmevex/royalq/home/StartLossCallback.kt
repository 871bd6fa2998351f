/*
 * Adapts StartLossDialog: the text the dialog returns is passed, together with checkList, to the
 * fragment's setFirstPriceBatch.
 */
package com.elmevex.royalq.home

import com.elmevex.royalq.dialog.StartLossDialog
import com.elmevex.royalq.module.SymbolsBean

class StartLossCallback(private val fragment: SymbolFragment, private val checkList: List<SymbolsBean>) : StartLossDialog.Callback {
    override fun callback(text: String) {
        fragment.setFirstPriceBatch(checkList, text)
    }
}

/*
 * A no-argument callback that reads the shared activeFee and calls one of the fragment's two
 * activation balance checks, chosen by whether that fee is null or empty.
 */
package com.elmevex.royalq.home

import com.elmevex.royalq.util.SystemCenter

class ActivateCheckAction(private val fragment: SymbolFragment) : () -> Unit {
    override fun invoke() {
        val fee = SystemCenter.getInstance().activeFee
        if (fee.isNullOrEmpty()) {
            fragment.checkBalanceForActivateWithFee(true)
        } else {
            fragment.checkBalanceForActivate(true)
        }
    }
}

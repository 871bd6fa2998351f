/*
 * On every RxTimer tick, calls the fragment's symbols(true) and ignores the tick number.
 */
package com.elmevex.royalq.home

import io.dcloud.baselib.rx.RxTimer

class SellAllTimerAction(private val fragment: SymbolFragment) : RxTimer.RxAction {

    override fun action(number: Long) {
        fragment.symbols(true)
    }
}

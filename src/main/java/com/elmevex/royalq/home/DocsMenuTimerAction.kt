/*
 * Each timer tick reloads the home fragment's docs menu, ignoring the tick number.
 */
package com.elmevex.royalq.home

import io.dcloud.baselib.rx.RxTimer

class DocsMenuTimerAction(private val fragment: HomeFragment) : RxTimer.RxAction {
    override fun action(number: Long) {
        fragment.getdocsmenu(391, 2)
    }
}

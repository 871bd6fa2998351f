/*
 * Holds an asset and chain pair plus withdrawal fees, minimum, limit and status values, which can
 * only be set inside the class.
 */
package com.elmevex.royalq.coin.module

data class AssetBean(val asset: String, val chain: String) {
    var id: Long? = null
        private set
    var withdrawInnerFee: String? = null
        private set
    var withdrawFee: String? = null
        private set
    var withdrawMin: String? = null
        private set
    var withdrawWLimit: String? = null
        private set
    var status: String? = null
        private set
}

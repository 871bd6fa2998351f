/*
 * Position record with string-valued amounts; every field except positionSide is nullable.
 */
package com.elmevex.royalq.exchange.module

data class ExchangePosition(val symbol: String?,
                            val entryPrice: String?,
                            val positionAmt: String?,
                            val positionSide: String,
                            val liquidationPrice: String?,
                            val leverage: String?,
                            val margin: String?,
                            val avail_position: String?
) {

    /**
     * Mutable and outside the constructor, so equals, hashCode and toString ignore it.
     */
    var markPrice: String? = null
}

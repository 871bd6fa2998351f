/*
 * Groups cid, exchange and symbol entries into a single request.
 */
package com.elmevex.royalq.module

import java.util.ArrayList

data class DelCollSymbolsRequest(
    val symbols: ArrayList<CollSymbols>
) {
    data class CollSymbols(
        val cid: Long,
        val exchange: String,
        val symbol: String
    )
}

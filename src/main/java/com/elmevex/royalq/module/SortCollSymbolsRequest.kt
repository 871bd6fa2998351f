/*
 * Holds a list of entries, each pairing a cid with an Int sort value.
 */
package com.elmevex.royalq.module

import java.util.ArrayList

data class SortCollSymbolsRequest(
    val Sorts: ArrayList<CollSymbols>
) {
    data class CollSymbols(
        val cid: Long,
        val sort: Int
    )
}

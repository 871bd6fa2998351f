/*
 * Wraps a list of Long ids in sids.
 */
package com.elmevex.royalq.module

data class CollSymbolsRequest (
    val sids: ArrayList<Long>
)

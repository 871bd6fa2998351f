/*
 * Serializable record of one symbol's price, quantity and status; loop, setStatus and coverStatus
 * stay mutable.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class SymbolsBean(
    val avgPrice: String,
    val createdAt: Long,
    val digits: String,
    val exchange: String,
    val id: Long,
    var loop: Int,
    var setStatus: String?,
    val sort: String,
    val status: String,
    val symbol: String,
    val tradeQty: String,
    val updatedAt: Long,
    val tactics:String,
    val logo:String?,
    val star:String?,
    val type:String?,
    var coverStatus:String?
) : Serializable{
    /**
     * Outside the constructor, so equals, hashCode, toString and copy leave it out, and a copy
     * starts null.
     */
    var profitRate: String? = null
}

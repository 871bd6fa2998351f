/*
 * Bundles one TradeSetRequest with a list of symbol and exchange pairs; every field is mutable.
 */
package com.elmevex.royalq.module

data class TradeSetBatchRequest(
    var symbols: List<TradeSetBatchRequest.Symbols>,
    var set: TradeSetRequest,
){
    data class Symbols(
        var symbol: String, var exchange:String
    )
}

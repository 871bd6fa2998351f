/*
 * Immutable order record whose prices and quantities are kept as strings, not numbers.
 */
package com.elmevex.royalq.exchange.module

/**
 * Symbol, executedQty and leverage are nullable; stopPrice and workingType default to null.
 */
data class ExchangeOrder(val orderId: String,
                         val symbol: String?,
                         val type: String,
                         val side: String,
                         val positionSide: String,
                         val price: String,
                         val origQty: String,
                         val executedQty: String?,
                         val leverage: String?,
                         val status: String ,
                         val stopPrice: String? = null,
                         val workingType: String? = null)

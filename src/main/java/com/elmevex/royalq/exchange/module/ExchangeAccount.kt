/*
 * Account balances kept as strings, with an optional liquidation price.
 */
package com.elmevex.royalq.exchange.module

data class ExchangeAccount(val totalMarginBalance: String,
                           val availableBalance: String,
                           val liquidation_price: String? = null)

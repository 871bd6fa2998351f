/*
 * Holds one balance snapshot: the account id, its state and type, and a list of per-currency asset
 * entries.
 */
package com.elmevex.royalq.exchange.huobi.module

data class HuobiBalance (val id: Long,
                         val list: List<Assets>,
                         val state: String,
                         val type: String)
{
    /**
     * The balance is kept as a String, so it must be parsed before any arithmetic.
     */
    data class Assets(val balance: String,
                      val currency: String,
                      val type: String)
}

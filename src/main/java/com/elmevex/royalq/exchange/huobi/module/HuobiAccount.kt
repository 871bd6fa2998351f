/*
 * Immutable record of one account's id, state, subtype and type.
 */
package com.elmevex.royalq.exchange.huobi.module

data class HuobiAccount(val id: String,
                        val state: String,
                        val subtype: String,
                        val type: String)

/*
 * Immutable description of one contract, with every attribute, including size, tick and dates,
 * kept as a String.
 */
package com.elmevex.royalq.exchange.huobi.module

/**
 * Property names keep their underscores, so anything mapping by name must match them exactly.
 */
data class HuobiContract(val contract_code: String,
                         val contract_size : String,
                         val contract_status : String,
                         val create_date : String,
                         val price_tick : String,
                         val settlement_date : String,
                         val symbol : String)

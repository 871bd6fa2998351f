/*
 * Holds a quote and first amount as var properties, so both can be reassigned after construction.
 */
package com.elmevex.royalq.module

data class QuoteOptionBean(var quote: String, var firstAmount: String)

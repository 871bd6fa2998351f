/*
 * Serializable selection entry; only selected can change after construction.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class SymbolSelectBean(
    val id: Long,
    val exchange: String,
    val symbol: String,
    var selected: Boolean,
) : Serializable

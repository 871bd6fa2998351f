/*
 * Holds one symbol record as a Serializable data class, passable whole between components.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class SupportSymbolBean(
    val cid: Long,
    val exchange: String,
    val id: Long,
    val logo: String,
    val machine_id: String,
    val quote: String,
    val sort: String,
    val status: String,
    val symbol: String,
    val type: String,
    var isChecked: Boolean
) : Serializable

/*
 * Immutable value pairing a type and name with an Int resId.
 */
package com.elmevex.royalq.module

data class ActionBean (
    val type: String,
    val resId: Int,
    val name: String,
)

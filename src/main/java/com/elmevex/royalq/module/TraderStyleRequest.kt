/*
 * Wraps a nullable label list that defaults to null when omitted.
 */
package com.elmevex.royalq.module

import java.util.ArrayList

data class TraderStyleRequest(
    val label: ArrayList<String>? = null,
)

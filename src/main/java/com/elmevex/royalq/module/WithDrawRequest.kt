/*
 * Serializable withdrawal request where amount and to may be null, to defaults to null, and chain
 * is required.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class WithDrawRequest(
    val amount: String?,
    val to: String?=null,
    val chain: String
) : Serializable

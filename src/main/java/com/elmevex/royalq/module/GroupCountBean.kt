/*
 * Carries likeNum and highlight as strings, so callers must parse them before doing arithmetic.
 */
package com.elmevex.royalq.module

data class GroupCountBean(
    val likeNum: String,
    val highlight: String
)

/*
 * Pairs a nullable type string with a non-null integer star.
 */
package com.elmevex.royalq.module

data class CommentTag(
    val type: String?,
    val star: Int
)

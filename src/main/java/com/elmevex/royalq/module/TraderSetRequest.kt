/*
 * Read-only settings holder in which only ext may be null, and it defaults to null.
 */
package com.elmevex.royalq.module

data class TraderSetRequest(
    val content: String,
    val status: String,
    val fanLimit: Int,
    val showDetail: String,
    val acceptHyw: String,
    val ext:Map<String,String>? = null,
)

/*
 * Holds a listen key with its timestamp, and only the timestamp can be reassigned after
 * construction.
 */
package com.elmevex.royalq.module

data class ListenKeyBean(
    val listenKey: String,
    var timestamp: Long
)

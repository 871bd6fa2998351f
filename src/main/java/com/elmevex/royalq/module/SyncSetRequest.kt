/*
 * Mutable request holder whose fields can be reassigned after construction; rate takes any Number
 * subtype.
 */
package com.elmevex.royalq.module

data class SyncSetRequest(
    var role: String,
    var status: String,
    var exchange: String,
    var rate: Number
)

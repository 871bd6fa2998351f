/*
 * Wraps a mutable list of Long ids as one request body.
 */
package com.elmevex.royalq.module

data class DelAddressRequest(
    var ids :MutableList<Long>
)

/*
 * Pairs one exchange string with a non-null list of asset strings.
 */
package com.elmevex.royalq.module

data class ConvertRequest(
    val exchange: String,
    val asset: List<String>
)

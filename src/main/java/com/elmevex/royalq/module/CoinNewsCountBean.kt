/*
 * Holds a count with a status code and message; data may be null.
 */
package com.elmevex.royalq.module

data class CoinNewsCountBean(
    val code: Int,
    val data: Data?,
    val msg: String
) {
    data class Data(
        val count: Int
    )
}

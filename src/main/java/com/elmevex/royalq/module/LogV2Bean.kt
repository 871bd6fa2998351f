/*
 * Wraps a LogBean in info, adding action, style and content text.
 */
package com.elmevex.royalq.module

data class LogV2Bean(

    val action: String,

    val style: String,

    val symbol: String?,

    val timestamp: String,

    val content: String,

    val info : LogBean,
)

package com.elmevex.royalq.module

/**
 * copy() is shallow, so copies share the same pictures list.
 */
data class CircleRankBean(
    val data: String,
    val gid: String?,
    val name: String,
    val pictures: List<String>?,
    val userId: String,
    val status: String?
)

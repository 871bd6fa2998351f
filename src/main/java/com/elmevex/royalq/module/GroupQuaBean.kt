/*
 * Carries order counts and profits as nullable strings, plus a non-null qualification flag.
 */
package com.elmevex.royalq.module

data class GroupQuaBean(
    val myOrderCount: String?,
    val myProfit: String?,
    val orderCount: String?,
    val profit: String?,
    val qualification: Boolean // 是否有资格，true/false
)

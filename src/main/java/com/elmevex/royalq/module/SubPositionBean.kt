/*
 * Holds one sub-position's cost price and traded quantity, both as nullable strings.
 */
package com.elmevex.royalq.module

data class SubPositionBean(
    val avgPrice: String?,//成本价
    val tradeQty: String?//量
)

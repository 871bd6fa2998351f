/*
 * Holds an amount string with a var selected flag that can be changed in place.
 */
package com.elmevex.royalq.module

data class RechargeBean(
    val amount: String, //金额
    var selected: Boolean
)

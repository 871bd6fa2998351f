/*
 * Links a user to an exchange and symbol, with role and status kept as plain strings.
 */
package com.elmevex.royalq.module

data class RoleBean(
    val userId: String,
    val exchange: String,
    val symbol: String,
    val role: String,
    val status: String
)

/*
 * Holds five non-null, read-only string fields in one data class.
 */
package com.elmevex.royalq.module

data class TraderGroupBean(
    val exchange: String,
    val id: String,
    val userId: String,
    val wxNumber: String,
    val wxQrCode: String
)

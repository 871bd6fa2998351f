/*
 * Immutable value holder pairing a leader id with four rate values kept as strings and two contact
 * fields.
 */
package com.elmevex.royalq.module

data class LeaderSetBean (
    val id:Long,
    val leader:String,
    val memberRate:String,
    val salesmanRate:String,
    val selfRate:String,
    val starRate:String,
    val wxNumber:String,
    val wxQrCode:String
)

/*
 * All six fields are nullable, so any may be left unset; pictures holds Long values.
 */
package com.elmevex.royalq.module

data class ComplaintRequest(
    val type: String?,
    val linkId: Long?,
    val reason: String?,
    val content: String?,
    val pictures: List<Long>?,
    val imUsername: String?
)

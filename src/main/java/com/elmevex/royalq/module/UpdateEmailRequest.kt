/*
 * Carries a new email and its code; the other verification fields are nullable.
 */
package com.elmevex.royalq.module

data class UpdateEmailRequest(
    val email: String,
    val new_verification_code: String,
    val verification_code: String?,
    val google_code: String?,
    val answer: Map<String, String>?,
)

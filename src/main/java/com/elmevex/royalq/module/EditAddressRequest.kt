/*
 * Bundles ids, an untyped update value and optional email and Google codes.
 */
package com.elmevex.royalq.module

data class EditAddressRequest(
    var ids :MutableList<Long>,
    var update : Any ?= null,
    var emailCode : String?= null,
    var googleCode: String?= null
) {
    /**
     * JvmName keeps these from clashing with the property setters Kotlin already generates under
     * the same JVM signature.
     */
    @JvmName("emailCodeTo") fun setEmailCode(code: String?) { emailCode = code }
    @JvmName("googleCodeTo") fun setGoogleCode(code: String?) { googleCode = code }
}

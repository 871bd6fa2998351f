/*
 * Sends question contents in a given language, with optional email and Google codes and a secret.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class SetQuestionRequest(
    val contents: Map<String, String>,
    val lang: String,
    var email_code: String?,
    var google_code: String?,
    val secret: String?
) : Serializable {
    /**
     * JvmName renames this method on the JVM so it does not clash with the setter Kotlin already
     * generates for the var email_code.
     */
    @JvmName("email_codeTo") fun setEmail_code(code: String?) { email_code = code }
    /**
     * The same rename keeps this method from clashing with the setter generated for google_code.
     */
    @JvmName("google_codeTo") fun setGoogle_code(code: String?) { google_code = code }
}

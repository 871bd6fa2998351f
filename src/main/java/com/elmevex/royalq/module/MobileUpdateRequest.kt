/*
 * Carries a new mobile number and its code, plus optional email, Google and old-mobile codes;
 * being Serializable, it fits java.io serialization.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class MobileUpdateRequest(
    //新手机号
    val new_mobile: String,
    //新手机因子
    val new_mobile_code: String,
    //邮箱因子
    var email_code: String? = null,
    //谷歌因子
    var google_code: String? = null,
    //原手机因子
    var old_mobile_code: String? = null,
): Serializable {
    /**
     * JvmName is needed because each var already generates a JVM setter with this same name.
     */
    @JvmName("email_codeTo") fun setEmail_code(code: String?) { email_code = code }
    @JvmName("google_codeTo") fun setGoogle_code(code: String?) { google_code = code }
}

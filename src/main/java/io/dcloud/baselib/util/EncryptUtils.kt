package io.dcloud.baselib.util

import java.security.MessageDigest

object EncryptUtils {
    /**
     * MD5 of the UTF-8 bytes as 32 upper-case hex digits.
     */
    fun encryptMD5ToString(data: String): String =
        MessageDigest.getInstance("MD5").digest(data.toByteArray()).joinToString("") { "%02X".format(it) }
}

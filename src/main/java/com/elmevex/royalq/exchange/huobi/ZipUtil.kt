/*
 * Gunzips a byte array entirely in memory and decodes the result with the named charset.
 */
package com.elmevex.royalq.exchange.huobi

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream

object ZipUtil {
    fun uncompressToString(bytes: ByteArray?, encoding: String): String? {
        if (bytes == null || bytes.isEmpty()) {
            return null
        }
        val out = ByteArrayOutputStream()
        val `in` = ByteArrayInputStream(bytes)
        var res: String? = null
        try {
            GZIPInputStream(`in`).use { ungzip ->
                val buffer = ByteArray(256)
                var n: Int
                // Copies in 256-byte chunks until read signals end of stream with -1.
                while (ungzip.read(buffer).also { n = it } >= 0) {
                    out.write(buffer, 0, n)
                }
            }
            res = out.toString(encoding)
        } catch (e: Exception) {
            // Corrupt gzip data or an unknown charset name lands here, leaving res null.
            e.printStackTrace()
        }
        return res
    }
}

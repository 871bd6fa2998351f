/*
 * Turns a gzip-compressed websocket frame into UTF-8 text, giving null for a null, empty or
 * undecodable frame.
 */
package com.elmevex.royalq.exchange.huobi

import okio.ByteString

object HuobiUtil {
    fun getWsMessage(byteString: ByteString?): String? {
        if (byteString == null) {
            return null
        }
        try {
            return ZipUtil.uncompressToString(byteString.toByteArray(), "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}

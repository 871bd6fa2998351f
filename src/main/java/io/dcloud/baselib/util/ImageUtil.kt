/*
 * Converts between image data URLs and raw bytes. getBase64Image checks for one of the recognised
 * data-URL prefixes and decodes the text after the first comma. imageToBase64 reads a whole file
 * and wraps its Base64 text in a png data-URL header, returning null when reading fails.
 */
package io.dcloud.baselib.util

import android.util.Base64

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

object ImageUtil {
    fun isBase64Img(url: String): Boolean {
        return ((url.length > 0 && url.startsWith("data:image/png;base64,"))
                || url.startsWith("data:image/*;base64,")
                || url.startsWith("data:image/jpg;base64,")
                || url.startsWith("data:image/jpeg;base64,"))
    }

    fun getBase64Image(imgUrl: String?): ByteArray? {
        if (imgUrl == null || imgUrl.isEmpty()) return null
        if (isBase64Img(imgUrl)) {
            // Splitting on commas puts the payload at index 1, e.g. "data:image/png;base64,AAAA"
            // gives ["data:image/png;base64", "AAAA"].
            val strs = imgUrl.split(",").toTypedArray()
            return Base64.decode(strs[1], Base64.DEFAULT)
        }
        return null
    }

    fun imageToBase64(imgFile: String?): String? {
        if (imgFile == null || imgFile.isEmpty()) return null

        var singInstream: InputStream? = null
        var tmp: String? = null
        try {
            singInstream = FileInputStream(imgFile)
            val buffers = ByteArray(singInstream.available())
            singInstream.read(buffers)
            // NO_WRAP keeps the encoded text on one line with no newline characters.
            tmp = Base64.encodeToString(buffers, Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (singInstream != null) {
                    singInstream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return if (tmp == null) null else "data:image/png;base64,$tmp"
    }
}

package io.dcloud.baselib.util

import java.io.File

object FileUtils {
    /**
     * Deletes the file, or the directory with everything in it; true when nothing is left.
     */
    fun delete(file: File?): Boolean = file == null || !file.exists() || file.deleteRecursively()
}

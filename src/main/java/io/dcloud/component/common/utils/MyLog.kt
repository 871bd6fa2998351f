/*
 * Writes messages to the Android log at error level.
 */
package io.dcloud.component.common.utils

import android.util.Log

object MyLog {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

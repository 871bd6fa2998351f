/*
 * Handles an uncaught exception by logging its full stack trace under the tag "crash" and then
 * killing the current process.
 */
package io.dcloud.component.common.utils

import android.os.Process
import java.io.PrintWriter
import java.io.StringWriter

class CommonCrashHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        MyLog.e("crash", "error: " + getStackTraceInfo(e))
        Process.killProcess(Process.myPid())
    }

    /**
     * 获取异常栈信息
     */
    private fun getStackTraceInfo(throwable: Throwable): String {
        var pw: PrintWriter? = null
        val writer = StringWriter()
        // Returns the printed trace, or an empty string if printing fails. Calling close a second
        // time in finally has no effect.
        return try {
            pw = PrintWriter(writer)
            throwable.printStackTrace(pw)
            pw.close()
            writer.toString()
        } catch (e: Exception) {
            ""
        } finally {
            if (pw != null) {
                pw.close()
            }
        }
    }
}

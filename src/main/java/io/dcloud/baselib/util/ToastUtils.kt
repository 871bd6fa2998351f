package io.dcloud.baselib.util

import android.content.Context
import android.widget.Toast

/**
 * Shows one toast at a time: a new text replaces the one still on screen.
 */
class ToastUtils private constructor() {
    private var toast: Toast? = null

    fun showToast(context: Context, text: String) = show(context, text, Toast.LENGTH_SHORT)

    fun showLongToast(context: Context, text: String) = show(context, text, Toast.LENGTH_LONG)

    private fun show(context: Context, text: String, duration: Int) {
        toast?.cancel()
        toast = Toast.makeText(context.applicationContext, text, duration).apply { show() }
    }

    companion object {
        private val toastUtils = ToastUtils()
        fun getInstance() = toastUtils
    }
}

@file:JvmName("ExtensionKt")

package io.dcloud.baselib

import android.content.Context

import io.dcloud.baselib.util.ToastUtils

/**
 * Both toast helpers route through the shared ToastUtils instance using this Context.
 */
fun Context.showToast(text: String) {
    ToastUtils.getInstance().showToast(this, text)
}

fun Context.showLongToast(text: String) {
    ToastUtils.getInstance().showLongToast(this, text)
}

// The same toasts for callers that pass the Context as the first argument.
@JvmName("showToastIn")
fun showToast(context: Context, text: String) = context.showToast(text)

@JvmName("showLongToastIn")
fun showLongToast(context: Context, text: String) = context.showLongToast(text)

// Logging is disabled; calls are accepted and ignored.
fun log(msg: String, tag: String? = null, method: String? = null) {
}

fun String.log(tag: String? = null) = log(this, tag)

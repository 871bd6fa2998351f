/*
 * Reports whether the active network is connected; no active network gives false.
 */
package io.dcloud.component.common.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}

package io.dcloud.baselib.util

import android.os.Build

object AppUtils {
    fun getAppVersionName(): String? = try {
        val app = Utils.getApp()
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }

    /**
     * Maker and model of this phone, e.g. "Google Pixel 7", sent to the server as the device name.
     */
    fun getSystemDevice(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}

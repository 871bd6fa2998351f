package io.dcloud.baselib.util

object ScreenUtils {
    /**
     * Width in pixels of the area the app draws in.
     */
    fun getAppScreenWidth(): Int = Utils.getApp().resources.displayMetrics.widthPixels
}

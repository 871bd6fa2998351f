/*
 * Keeps the app's night-mode choice in private SharedPreferences and mirrors it into
 * AppCompatDelegate's default night mode. init should run at application start so the stored mode
 * is reapplied, or follow-system when none is stored. Each apply method sets the delegate first
 * and then saves the same constant, keeping both in step. isDarkMode reads the stored value, not
 * the delegate, and falls back to the configuration's uiMode when the mode follows the system.
 */
package io.dcloud.baselib.util

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

object DarkModeUtils {
    /**
     * The same string names both the preferences file and the int key inside it.
     */
    const val KEY_CURRENT_MODEL = "night_mode_state_sp"

    //从sp中获取已经设置好的模式，未设置则默认跟随系统
    private fun getThemeModel(context: Context): Int {
        val sp = context.getSharedPreferences(KEY_CURRENT_MODEL, Context.MODE_PRIVATE)
        return sp.getInt(KEY_CURRENT_MODEL, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    //设置当前深色模式，并存入sp
    fun setThemeModel(context: Context, @AppCompatDelegate.NightMode nightMode: Int) {
        val sp = context.getSharedPreferences(KEY_CURRENT_MODEL, Context.MODE_PRIVATE)
        // apply() writes asynchronously, so the new value is readable at once but may reach disk
        // later.
        sp.edit().putInt(KEY_CURRENT_MODEL, nightMode).apply()
    }

    fun init(application: Application) {
        AppCompatDelegate.setDefaultNightMode(getThemeModel(application))
    }

    //设置深色模式为深色
    fun applyNightMode(context: Context) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        setThemeModel(context, AppCompatDelegate.MODE_NIGHT_YES)
    }

    //设置深色模式为浅色
    fun applyDayMode(context: Context) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setThemeModel(context, AppCompatDelegate.MODE_NIGHT_NO)
    }

    //设置深色模式为跟随系统
    fun applySystemMode(context: Context) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        setThemeModel(context, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /*
     * context：上下文
     * return：true：深色模式；false：浅色模式
     */
    fun isDarkMode(context: Context): Boolean {
        val currentMode = getThemeModel(context)
        var result: Boolean
        //未设置则默认跟随系统，读取系统当前是深色模式还是浅色模式
        if (currentMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            val uiMode = context.resources.configuration.uiMode
            // Masking keeps only the night bits, so other uiMode flags such as the device type
            // don't change the comparison.
            result =
                uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        } else {  //非跟随系统情况下，返回当前模式状态
            // Any stored value other than MODE_NIGHT_YES, including MODE_NIGHT_NO, gives false.
            result = currentMode == AppCompatDelegate.MODE_NIGHT_YES
        }
        return result
    }
}

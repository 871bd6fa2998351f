package io.dcloud.baselib.util

import android.app.Activity
import android.content.Context
import java.util.Locale

/**
 * The chosen locale is kept in the "Utils" store under KEY_LOCALE; nothing stored means the
 * system language is followed.
 */
object LanguageUtils {
    private const val KEY_LOCALE = "KEY_LOCALE"

    /**
     * Stores the locale and applies it to the app's resources; screens created later use it.
     */
    fun applyLanguage(locale: Locale) {
        SPUtils.getInstance("Utils").put(KEY_LOCALE, locale.toLanguageTag())
        update(Utils.getApp(), locale)
    }

    /**
     * Applies the stored locale, if any, to a screen being created.
     */
    fun applyLanguage(activity: Activity) {
        val tag = SPUtils.getInstance("Utils").getString(KEY_LOCALE)
        if (tag.isNullOrEmpty()) return
        val locale = Locale.forLanguageTag(tag)
        update(activity, locale)
        update(Utils.getApp(), locale)
    }

    private fun update(context: Context, locale: Locale) {
        val res = context.resources
        val config = res.configuration
        config.setLocale(locale)
        res.updateConfiguration(config, res.displayMetrics)
    }
}

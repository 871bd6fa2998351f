/*
 * Caches one SPUtils per store name, each wrapping the app's private SharedPreferences of that
 * name. getInstance maps a null or blank name to "spUtils" and returns the same instance on later
 * calls.
 */
package io.dcloud.baselib.util

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences by name; a null or blank name means the app's default store.
 */
class SPUtils private constructor(name: String) {
    private val sp: SharedPreferences = Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Writes go through apply, so they show in memory at once and reach disk in the background.
     */
    fun put(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun put(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun put(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun put(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun putString(key: String, value: String?) = put(key, value)

    fun getString(key: String, defaultValue: String? = null): String? = sp.getString(key, defaultValue)

    /**
     * A missing key gives -1 unless the caller passes another default.
     */
    fun getInt(key: String, defaultValue: Int = -1) = sp.getInt(key, defaultValue)

    fun getLong(key: String, defaultValue: Long = -1L) = sp.getLong(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean = false) = sp.getBoolean(key, defaultValue)

    companion object {
        private val instances = HashMap<String, SPUtils>()

        val instance @JvmName("instance") get() = getInstance()

        @Synchronized
        fun getInstance(spName: String? = null): SPUtils {
            val name = if (spName.isNullOrBlank()) "spUtils" else spName
            // getOrPut under @Synchronized keeps one instance per name even when callers are on
            // several threads.
            return instances.getOrPut(name) { SPUtils(name) }
        }
    }
}

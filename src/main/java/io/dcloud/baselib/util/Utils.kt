package io.dcloud.baselib.util

import android.app.Application

/**
 * Holds the application, set once from Application.onCreate, for helpers that take no Context.
 */
object Utils {
    private lateinit var app: Application

    fun init(application: Application) {
        app = application
    }

    fun getApp(): Application = app
}

/*
 * Supplies one shared OkHttpClient with 30-second write, read and connect timeouts, and every
 * accessor returns the client that the single WebSocketClient instance built.
 */
package com.elmevex.royalq.websocket

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class WebSocketClient {
    companion object {
        val instance: WebSocketClient
            get() = SingletonHolder.instance

        @JvmName("instanceOf")
        fun getInstance() = instance

        private lateinit var okHttpClient: OkHttpClient
    }

    /**
     * The holder is initialised on the first read of instance, so the client is created lazily and
     * only once.
     */
    private object SingletonHolder {
        val instance = WebSocketClient()
    }

    init {
        okHttpClient = OkHttpClient.Builder().run {
            writeTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            connectTimeout(30, TimeUnit.SECONDS)
            build()
        }
    }

    val client @JvmName("client") get() = getClient()

    fun getClient(): OkHttpClient {
        return okHttpClient
    }

}

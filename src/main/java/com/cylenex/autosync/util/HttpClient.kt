package com.cylenex.autosync.util

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app's one shared OkHttpClient. Callers that need their own interceptors or timeouts derive
 * a client from it with newBuilder(), which shares its connection pool and dispatcher.
 */
object HttpClient {
    private val shared: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun client(): OkHttpClient = shared

    @JvmStatic
    fun getClient(): OkHttpClient = shared
}

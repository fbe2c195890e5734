package com.cylenex.autosync.app

import android.content.Context
import com.cylenex.autosync.util.AppContext

/**
 * Keeps the Firebase push token: saveToken holds the newest one, flush writes it to the app's
 * "appconf" preferences (where AppConfig keeps its own ids).
 */
object PushTokenRegistry {
    @Volatile
    private var pendingToken: String? = null

    @Synchronized
    fun saveToken(token: String) {
        pendingToken = token
    }

    @Synchronized
    fun flush() {
        val token = pendingToken ?: return
        AppContext.getContext().getSharedPreferences("appconf", Context.MODE_PRIVATE)
            .edit().putString("pushToken", token).apply()
        pendingToken = null
    }
}

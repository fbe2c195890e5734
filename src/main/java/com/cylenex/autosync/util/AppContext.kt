package com.cylenex.autosync.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.app.LocaleHelper
import com.cylenex.autosync.app.SyncApp

/**
 * Holds the application context rather than an Activity, so keeping it in a static field does not
 * pin a screen in memory.
 */
@SuppressLint("StaticFieldLeak")
object AppContext {
    private var appContext: Context? = null
    private var app: SyncApp? = null
    private var initialized: Boolean = false

    fun app(): SyncApp {
        return app ?: throw IllegalStateException("AppContext.app() should never return null")
    }

    fun get(): Context {
        return appContext ?: throw IllegalStateException("AppContext.get() should never return null")
    }

    fun init(context: Context) {
        Log.d("SyncApp", "AppContext.init: context=$context")

        // A second call only reports the error and keeps the context from the first call.
        if (initialized) {
            if (SyncApp.isCrashReportingEnabled()) {
                Firebase.crashlytics.recordException(IllegalStateException("AppContext.init() called twice"))
            }
            return
        }

        // app is set only when a SyncApp is passed; isReady() stays false otherwise.
        if (context is SyncApp) {
            app = context
        }

        val applicationContext = context.applicationContext
        val lang = LocaleHelper.getSavedLanguage(applicationContext)
        // Stores the application context wrapped with the saved language, so get() returns
        // localized resources.
        appContext = LocaleHelper.applyLanguage(applicationContext, lang)

        initialized = true
    }

    fun isReady(): Boolean = (appContext != null) && (app != null)

    fun getDefaultPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(get())
    }

    /**
     * Does not set initialized, so a later init() still runs and replaces this context.
     */
    fun preinit(context: Context) {
        Log.d("SyncApp", "AppContext.preinit: context=$context")
        appContext = context
    }
}

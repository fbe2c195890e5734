/*
 * Holds the process-wide Context and Application for code that has no Context of its own. init()
 * keeps the Application when it is given one, and stores the application context wrapped in the
 * language LocaleHelper has saved. preinit() can set the context earlier, without marking it
 * initialized. get() and app() throw until their field is set, and isReady() reports whether both
 * are set.
 */
package com.cylenex.autosync.util

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.cylenex.autosync.app.LocaleHelper
import com.cylenex.logging.L

@SuppressLint("StaticFieldLeak")
object AppContext {
    private var appContext: Context? = null
    private var app: Application? = null
    private var initialized: Boolean = false

    @JvmStatic
    fun app(): Application {
        // Fails fast, so callers never have to handle a null Application.
        return app ?: throw IllegalStateException("AppContext.app() should never return null")
    }

    @JvmStatic
    fun getApp(): Application = app()

    @JvmStatic
    fun get(): Context {
        return appContext ?: throw IllegalStateException("AppContext.get() should never return null")
    }

    @JvmStatic
    fun getContext(): Context = get()

    val context: Context
        /**
         * The JVM getter name for this property would clash with getContext(), so it is renamed.
         */
        @JvmName("contextProperty") get() = get()

    val instance: AppContext
        get() = this

    @JvmStatic
    fun init(context: Context) {
        Log.d("SyncApp", "AppContext.init: context=$context")

        // A repeated call is logged and ignored, so the first context and language stay in place.
        if (initialized) {
            L.error("AppContext.init() called twice", IllegalStateException("AppContext.init() called twice"))
            return
        }

        // app is set only when the Application is passed; isReady() stays false otherwise.
        if (context is Application) {
            app = context
        }

        val applicationContext = context.applicationContext
        val lang = LocaleHelper.getSavedLanguage(applicationContext)
        // The stored context carries the saved language, so resources resolved through get() use
        // that locale.
        appContext = LocaleHelper.applyLanguage(applicationContext, lang)

        initialized = true
    }

    @JvmStatic
    fun isReady(): Boolean = (appContext != null) && (app != null)

    @JvmStatic
    fun getDefaultPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(get())
    }

    val defaultPreferences: SharedPreferences
        /**
         * The property is renamed to avoid a JVM clash with getDefaultPreferences().
         */
        @JvmName("defaultPreferencesProperty") get() = getDefaultPreferences()

    @JvmStatic
    fun preinit(context: Context) {
        Log.d("SyncApp", "AppContext.preinit: context=$context")
        // initialized stays false, so a later init() still runs and replaces this context.
        appContext = context
    }
}

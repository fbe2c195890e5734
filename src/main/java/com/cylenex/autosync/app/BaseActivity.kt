package com.cylenex.autosync.app

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cylenex.autosync.di.AppInjector
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.SystemInfo

/**
 * Base of the app's activities: its fields are injected (BaseActivity__MemberInjector) before the
 * theme is applied and the activity is created.
 */
open class BaseActivity : AppCompatActivity() {

    lateinit var settings: SyncSettings

    lateinit var systemInfo: SystemInfo

    /**
     * The activity's resources follow the language chosen in the settings (LocaleHelper), as the
     * application context does (AppContext).
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applyLanguage(newBase, LocaleHelper.getSavedLanguage(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppInjector.injectObject(this)
        applyTheme()
        super.onCreate(savedInstanceState)
    }

    /**
     * Sets the activity's theme; runs before super.onCreate. The manifest theme is kept unless a
     * subclass overrides this.
     */
    open fun applyTheme() {
    }

    /**
     * Called on back press; returns true when the activity consumed it.
     */
    protected open fun handleBackNavigation(): Boolean {
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!handleBackNavigation()) {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Reads a raw resource as UTF-8 text.
         */
        @JvmStatic
        fun readRawResource(context: Context, resId: Int): String {
            return context.resources.openRawResource(resId).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }

        @JvmStatic
        fun readRawText(context: Context, resId: Int): String {
            return readRawResource(context, resId)
        }
    }
}

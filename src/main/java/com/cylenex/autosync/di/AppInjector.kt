/*
 * Performs Toothpick injection: injectApp opens the application scope with SyncAppModule, and
 * injectObject opens a child scope under it for each object it injects.
 */
package com.cylenex.autosync.di

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cylenex.autosync.app.BaseActivity
import com.cylenex.autosync.app.SyncApp
import com.cylenex.autosync.util.AppContext
import toothpick.Toothpick
import toothpick.configuration.Configuration

object AppInjector {

    fun injectApp(app: SyncApp) {
        Toothpick.setConfiguration(Configuration.forProduction())
        val scope = Toothpick.openScope(app)
        scope.installModules(
            SyncAppModule(app)
        )
        Toothpick.inject(app, scope)
    }

    fun injectObject(o: Any) {
        val ctx = AppContext.getApp()
        val scope = Toothpick.openScopes(ctx, o)
        val activity: Activity? = when (o) {
            is Activity -> o
            is Fragment -> o.activity
            else -> null
        }
        // Only BaseActivity hosts get the activity bindings; fragments use their hosting activity.
        if (activity is BaseActivity) {
            scope.installModules(ActivityModule(activity))
        }
        Toothpick.inject(o, scope)
        // The object's scope, including any ActivityModule bindings, is closed right after
        // injection, so each call starts with a fresh one.
        Toothpick.closeScope(o)
    }

}

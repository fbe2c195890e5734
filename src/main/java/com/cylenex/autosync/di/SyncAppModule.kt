/*
 * Toothpick module that makes the application and its shared singletons available for injection.
 * SyncApp and Application are bound to the same instance passed in. The other bindings use
 * provider lambdas, which read AppContext or the instance properties when a dependency is
 * requested, not when the module is built.
 */
package com.cylenex.autosync.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.cylenex.autosync.app.SyncApp
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.SystemInfo
import toothpick.config.Module
import com.cylenex.autosync.util.AppContext

class SyncAppModule(app: SyncApp) : Module() {
    init {
        bind(Context::class.java).toProviderInstance { AppContext.context }
        bind(SyncApp::class.java).toInstance(app)
        // what the smoothie application module used to provide and the injected classes use
        bind(Application::class.java).toInstance(app)
        bind(SharedPreferences::class.java).toProviderInstance { AppContext.getDefaultPreferences() }
        bind(SyncSettings::class.java).toProviderInstance { SyncSettings.instance }
        bind(SystemInfo::class.java).toProviderInstance { SystemInfo.instance }
        bind(SyncState::class.java).toProviderInstance { SyncState.instance }
    }
}

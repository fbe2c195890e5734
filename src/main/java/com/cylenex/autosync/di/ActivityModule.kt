/*
 * Binds the given activity as both Context and Activity for Toothpick injection.
 */
package com.cylenex.autosync.di

import android.app.Activity
import android.content.Context
import toothpick.config.Module

class ActivityModule(activity: Activity) : Module() {
    init {
        bind(Context::class.java).toInstance(activity)
        bind(Activity::class.java).toInstance(activity)
    }
}

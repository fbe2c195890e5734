/*
 * Base for settings screens: runs the AppLocker check when created and closes the screen when
 * request 231 returns anything other than RESULT_OK.
 */
package com.cylenex.autosync.settings

import android.content.Intent
import android.os.Bundle
import com.cylenex.autosync.app.BaseActivity
import com.cylenex.autosync.applock.AppLocker

abstract class SettingsBaseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the activity is initialized before the lock check.
        AppLocker.checkLock(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 231 && resultCode != RESULT_OK) {
            // Request 231 did not come back with RESULT_OK: close this screen
            finish()
        } else {
            // All other results go to BaseActivity's handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}

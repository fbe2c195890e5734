/*
 * Keeps the process-wide PIN lock state as a single unlock timestamp, where -1 means locked.
 * Activities call checkLock, which shows AppLockActivity once the PIN timeout has passed since the
 * last unlock or extendUnlock.
 */
package com.cylenex.autosync.applock

import android.app.Activity
import android.content.Intent
import com.cylenex.autosync.settings.SettingsBaseActivity
import com.cylenex.autosync.sync.SyncSettings

object AppLocker {

    private var unlockTime: Long = -1

    private fun clearUnlockTime() {
        unlockTime = -1
    }

    fun checkLock(activity: Activity) {
        if (activity is AppLockActivity) return

        val s = SyncSettings.getInstance()
        if (!s.isPinProtected()) {
            clearUnlockTime()
            return
        }
        // For example, if unlocked at 10,000 ms with a 60,000 ms timeout, the app stays unlocked
        // until 70,000 ms.
        if (System.currentTimeMillis() < unlockTime + s.getPinTimeout()) return

        lock()
        // When only settings are protected, other activities are relocked but not covered by the
        // lock screen.
        if (s.isOnlyProtectAppSettings() && activity !is SettingsBaseActivity) return
        val intent = Intent(activity, AppLockActivity::class.java)
        if (s.isOnlyProtectAppSettings() && activity is SettingsBaseActivity) {
            intent.putExtra("cancelable", true)
            activity.startActivityForResult(intent, 231)
        } else {
            activity.startActivity(intent)
        }
    }

    val isUnlocked: Boolean
        get() {
            return !SyncSettings.getInstance().isPinProtected() || unlockTime > 0
        }

    fun extendUnlock() {
        // Refreshes the timestamp only while unlocked, so it cannot unlock a locked app.
        if (unlockTime > 0) {
            unlockTime = System.currentTimeMillis()
        }
    }

    fun lock() {
        unlockTime = -1
    }

    fun unlock() {
        unlockTime = System.currentTimeMillis()
    }
}

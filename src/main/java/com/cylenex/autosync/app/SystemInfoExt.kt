package com.cylenex.autosync.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.SystemInfo

// Device and install facts the app shell reads from SystemInfo under these names. Members that
// SystemInfo itself declares later take precedence over these extensions.

private val activityManager: ActivityManager
    get() = AppContext.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

val SystemInfo.totalMem: Long
    get() {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem
    }

val SystemInfo.memoryClass: Int
    get() = getMemoryClass()

val SystemInfo.largeMemoryClass: Int
    get() = activityManager.largeMemoryClass

val SystemInfo.versionCode: Int
    get() = getVersionCode().toInt()

val SystemInfo.packageName: String
    get() = getPackageName()

val SystemInfo.installTime: Long
    get() = getInstallTime()

val SystemInfo.manufacturer: String
    get() = getManufacturer()

val SystemInfo.modelCode: String
    get() = Build.DEVICE ?: ""

val SystemInfo.modelName: String
    get() = getModel()

val SystemInfo.buildNumber: String
    get() = Build.DISPLAY ?: ""

val SystemInfo.kernelVersion: String?
    get() = System.getProperty("os.version")

/** The store that installed the app, or null when installed otherwise. */
@Suppress("DEPRECATION")
val SystemInfo.installer: String?
    get() = try {
        val context = AppContext.get()
        context.packageManager.getInstallerPackageName(context.packageName)
    } catch (e: IllegalArgumentException) {
        null
    }

/** Not read from the signature here; null leaves the crash key unset. */
val SystemInfo.sigDigest: String?
    get() = null

/** Licence state as a user property / crash key. */
val SystemInfo.upgradeInfo: String
    get() = if (isPremium()) "premium" else "free"

/** True on a Firebase Test Lab device. */
val SystemInfo.isTestEnvironment: Boolean
    get() = "true" == Settings.System.getString(AppContext.get().contentResolver, "firebase.test.lab")

/** The first-run setup (SetupActivity) has not been completed yet. */
fun SystemInfo.needsSetup(): Boolean = SyncSettings.getSettings().isFirstTime()

/** Pro features are unlocked by a verified purchase. */
fun SystemInfo.isProVersion(): Boolean = isPremium()

/** Back to default settings (SyncApp does this on a test device): the stored preferences are cleared. */
fun SyncSettings.Companion.resetDefaults() {
    AppContext.getDefaultPreferences().edit().clear().apply()
}

package com.cylenex.autosync.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/**
 * Facts about this device and this installation. The entitlement state (isPremium) is false
 * until the billing code reports a verified purchase with setPremium(true).
 */
class SystemInfo private constructor(private val context: Context) {

    private val packageInfo: PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    @Volatile
    private var premium = false

    fun getAppName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    fun getPackageName(): String = context.packageName

    fun getVersionName(): String = packageInfo?.versionName ?: ""

    @Suppress("DEPRECATION")
    fun getVersionCode(): Long = if (Build.VERSION.SDK_INT >= 28) packageInfo?.longVersionCode ?: 0L
                                 else (packageInfo?.versionCode ?: 0).toLong()

    fun getInstallTime(): Long = packageInfo?.firstInstallTime ?: 0L

    fun getManufacturer(): String = Build.MANUFACTURER ?: ""

    fun manufacturer(): String = getManufacturer()

    fun getModel(): String = Build.MODEL ?: ""

    fun getAndroidVersion(): String = Build.VERSION.RELEASE ?: ""

    @SuppressLint("HardwareIds")
    fun getDeviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun isLowEndDevice(): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return am?.isLowRamDevice ?: false
    }

    fun getMemoryClass(): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return am?.memoryClass ?: 0
    }

    /** True once the billing code reported a verified purchase. */
    fun isPremium(): Boolean = premium

    fun setPremium(premium: Boolean) {
        this.premium = premium
    }

    /** Per-pair sync options (overriding the global settings) are a premium feature. */
    fun canOverrideSyncOptions(): Boolean = isPremium()

    /** True when an account factory for [accountType] is registered in this build. */
    fun isAccountTypeSupported(accountType: String?): Boolean {
        synchronized(supportedAccountTypes) {
            return supportedAccountTypes.contains(accountType)
        }
    }

    companion object {
        @Volatile
        private var theInstance: SystemInfo? = null

        /** Account types whose factory is registered (RemoteAccountFactory.registerFactory). */
        private val supportedAccountTypes = HashSet<String>()

        @JvmStatic
        fun addSupportedAccountType(accountType: String) {
            synchronized(supportedAccountTypes) {
                supportedAccountTypes.add(accountType)
            }
        }

        @JvmStatic
        fun getInstance(): SystemInfo {
            theInstance?.let { return it }
            synchronized(this) {
                var info = theInstance
                if (info == null) {
                    info = SystemInfo(AppContext.get())
                    theInstance = info
                }
                return info
            }
        }

        @JvmStatic
        fun instance(): SystemInfo = getInstance()

        val instance: SystemInfo
            @JvmName("instanceProperty") get() = getInstance()
    }
}

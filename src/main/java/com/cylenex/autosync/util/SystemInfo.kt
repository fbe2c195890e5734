package com.cylenex.autosync.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.cylenex.autosync.R
import com.squareup.phrase.Phrase
import java.security.MessageDigest

/**
 * Facts about this device and this installation. The entitlement state (isPremium, isLicensed) is
 * what the billing code recorded for the purchases it verified.
 */
class SystemInfo private constructor(private val context: Context) {

    private val packageInfo: PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    val appName: String
        get() = context.applicationInfo.loadLabel(context.packageManager).toString()

    val packageName: String
        get() = context.packageName

    val versionName: String
        get() = packageInfo?.versionName ?: ""

    @Suppress("DEPRECATION")
    val versionCode: Int
        get() = packageInfo?.versionCode ?: 0

    val installTime: Long
        get() = packageInfo?.firstInstallTime ?: 0L

    /** Package name of the app store that installed this app, or null. */
    @Suppress("DEPRECATION")
    val installer: String?
        get() = try {
            context.packageManager.getInstallerPackageName(context.packageName)
        } catch (e: Exception) {
            null
        }

    /** SHA-256 of the first signing certificate, as hex, or null. */
    @Suppress("DEPRECATION")
    val sigDigest: String?
        get() = try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val sig = info.signatures?.firstOrNull()
            if (sig == null) null
            else MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }

    val manufacturer: String
        get() = Build.MANUFACTURER ?: ""

    fun manufacturer(): String = manufacturer

    val model: String
        get() = Build.MODEL ?: ""

    val modelCode: String
        get() = Build.MODEL ?: ""

    val modelName: String
        get() = Build.DEVICE ?: ""

    val buildNumber: String
        get() = Build.DISPLAY ?: ""

    val kernelVersion: String?
        get() = System.getProperty("os.version")

    val androidVersion: String
        get() = Build.VERSION.RELEASE ?: ""

    @get:SuppressLint("HardwareIds")
    val deviceId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    private val activityManager: ActivityManager?
        get() = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?

    val totalMem: Long
        get() {
            val am = activityManager ?: return 0L
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            return mi.totalMem
        }

    val memoryClass: Int
        get() = activityManager?.memoryClass ?: 0

    val largeMemoryClass: Int
        get() = activityManager?.largeMemoryClass ?: 0

    val isLowEndDevice: Boolean
        get() = activityManager?.isLowRamDevice ?: false

    /** True on Firebase Test Lab devices. */
    val isTestEnvironment: Boolean
        get() = "true" == Settings.System.getString(context.contentResolver, "firebase.test.lab")

    /** Entitlement label for reports: "premium" once a purchase was verified, else "free". */
    val upgradeInfo: String
        get() = if (isPremium()) "premium" else "free"

    /** The separate pro-key package; the tree names none, so these report it as not installed. */
    private val proKeyPackageInfo: PackageInfo? = null

    @Suppress("DEPRECATION")
    fun getProKeyVersionCode(): Int = proKeyPackageInfo?.versionCode ?: 0

    fun getProKeyVersionName(): String? = proKeyPackageInfo?.versionName

    fun getProKeyInstallerPackage(): String? = null

    fun getProKeyApkSig(): String? = null

    /** Maker of the system-on-chip (Build.SOC_MANUFACTURER from API 31, else Build.HARDWARE). */
    fun chipVendor(): String =
        if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER ?: "" else Build.HARDWARE ?: ""

    /**
     * Runs the licence check again: the licence comes from the purchases that the billing code
     * verifies, so this asks it to reload them. There is no other way to be licensed.
     */
    fun checkLicense() = com.cylenex.autosync.iab.BillingHelper.getInstance().refreshPurchases()

    /** A licence for syncing with the given account type: the billing helper says which types are locked. */
    fun hasLicense(accountType: String?): Boolean =
        accountType == null || !com.cylenex.autosync.iab.BillingHelper.getInstance().isAccountLocked(accountType)

    /** The message shown once the free trial for the given cloud has ended. */
    fun getFreeTrialExpiredMessage(cloudName: String): String =
        Phrase.from(context, R.string.message_free_trial_expired).put("cloud_name", cloudName).format().toString()

    /** The extra "purchase licence" menu item is hidden when its activity is not in this build. */
    fun hideExtraMenuItem(): Boolean = try {
        Class.forName("com.cylenex.autosync.app.PurchaseLicenseActivity")
        false
    } catch (e: ClassNotFoundException) {
        true
    }

    /** True while the billing code holds a verified pro or ultimate purchase. */
    fun isPremium(): Boolean = com.cylenex.autosync.iab.BillingHelper.getInstance().let { it.isPro() || it.isUltimate() }

    fun isLicensed(): Boolean = isPremium()

    fun isPremiumVersion(): Boolean = isPremium()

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

        private val buildInfo = BuildInfo()

        /** What this build (the free, ad-supported one) may show. */
        @JvmStatic
        fun getBuildInfo(): BuildInfo = buildInfo

        val instance: SystemInfo
            @JvmName("instanceProperty") get() = getInstance()
    }
}

/** Features of the build itself, before any setting, config or purchase is looked at. */
class BuildInfo {
    fun canShowAds(): Boolean = true

    fun canShowInterstitials(): Boolean = true
}

/*
 * Fetches a remote configuration from a server and keeps it both in memory and in shared
 * preferences. refreshConfigIfStale is the entry point: it allows one attempt per 30 minutes while
 * a network is connected. On the first attempt it republishes the last stored JSON, then runs the
 * network fetch on AsyncExec. fetchConfig packs install, version, device, locale, purchase and
 * account details into ConfigParams and posts them as JSON. The reply is parsed into AppConfig and
 * can drop voided purchases, refresh entitlements, store the trial length and set an action flag.
 * Each accepted config is saved, placed in cachedConfigRef and announced with a ConfigUpdated
 * event. Install and app-set IDs live in a private preferences file, guarded by a lock on the
 * AppConfig class.
 */
package com.cylenex.autosync.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.cylenex.autosync.iab.BillingHelper
import com.cylenex.autosync.iab.FoundPurchase
import com.cylenex.autosync.sync.SyncEngine
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.AsyncExec
import com.cylenex.autosync.util.Base32
import com.cylenex.autosync.util.HttpClient
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.autosync.util.Utils
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class AppConfig {

    /**
     * Posted on the default EventBus each time cachedConfigRef receives a config, whether it was
     * restored from preferences or freshly fetched.
     */
    class ConfigUpdated

    /**
     * Tokens from the server reply; fetchConfig hands them to FoundPurchase.removeVoidedPurchases
     * and then recomputes entitlements from the remaining purchases.
     */
    @SerializedName("vp")
    val voidedPurchaseTokens: Array<String>? = null

    /**
     * These private flags are filled by Gson through reflection and are not read anywhere in this
     * class.
     */
    @SerializedName("usub")
    private val canBuySubscription = false
    @SerializedName("uodr")
    private val canBuyOneDrive = false
    @SerializedName("udri")
    private val canBuyGoogleDrive = false
    @SerializedName("udro")
    private val canBuyDropbox = false
    @SerializedName("udav")
    private val canBuyWebdav = false
    @SerializedName("ubbx")
    private val canBuyBox = false
    @SerializedName("uncl")
    private val canBuyNextcloud = false
    @SerializedName("uyad")
    private val canBuyYandexDisk = false
    @SerializedName("ta")
    private val canBuyAutomation = false
    @SerializedName("uprc")
    private val showAllPrices = false
    @SerializedName("usmb")
    private val canBuySmb = false
    @SerializedName("uftp")
    private val canBuyFtp = false
    @SerializedName("upcl")
    private val canBuyPCloud = false
    @SerializedName("umga")
    private val canBuyMega = false

    @SerializedName("sa")
    val showAfter: Long = 0

    @SerializedName("bc")
    val badUnlockCode: String? = null

    @SerializedName("bs")
    val badApkSig: String? = null

    @SerializedName("lv")
    val latestVersion: String? = null

    @SerializedName("bi")
    val secondsBetweenInterstitialAds: Long = 0

    @SerializedName("ar")
    val askForRating: Boolean = false

    @SerializedName("fu")
    val flexibleUpdate: Boolean = false

    @SerializedName("iu")
    val immediateUpdate: Boolean = false

    @SerializedName("su")
    val showUntil: Long = 0

    @SerializedName("aa")
    val action: String? = null

    @SerializedName("ms")
    val message: String? = null

    @SerializedName("ml")
    val onlyLiteVersion: Boolean = false

    @SerializedName("mc")
    val messageClickable: Boolean = false

    @SerializedName("ad")
    val canShowAds: Boolean = false

    /**
     * Zero or negative here makes fetchConfig save a 14-day trial instead.
     */
    @SerializedName("td")
    val freeTrialDays: Int = 0

    /**
     * Request payload serialized by Gson into the POST body; the short SerializedName keys are the
     * wire format, so renaming a key changes what the server receives.
     */
    private class ConfigParams {
        @SerializedName("ii")
        var installId: String? = null

        @SerializedName("ia")
        var installedAt: Long = 0

        @SerializedName("si")
        var appSetId: String? = null

        @SerializedName("vc")
        var versionCode = 0

        @SerializedName("vn")
        var versionName: String? = null

        @SerializedName("up")
        var upgrade: String? = null

        @SerializedName("uc")
        var unlockCode: String? = null

        @SerializedName("nt")
        var notes: String? = null

        @SerializedName("a")
        var appid: String? = null

        @SerializedName("ip")
        var installerPackage: String? = null

        @SerializedName("as")
        var apkSig: String? = null

        @SerializedName("pc")
        var proKeyVersionCode = 0

        @SerializedName("pn")
        var proKeyVersionName: String? = null

        @SerializedName("pp")
        var proKeyInstallerPackage: String? = null

        @SerializedName("ps")
        var proKeyApkSig: String? = null

        // About device and system
        @SerializedName("mm")
        var manufacturer: String? = null

        @SerializedName("dm")
        var deviceModel: String? = null

        @SerializedName("al")
        var apiLevel = 0

        /**
         * fetchConfig fills this from the first remote account's used space in bytes divided by
         * 1048576, e.g. 5242880 gives 5; it stays 0 when there is no account or no used space.
         */
        @SerializedName("sq")
        var storageQuotaMb: Long = 0 // cloud storage quota in megabytes

        @SerializedName("dc")
        var deviceCodename: String? = null

        @SerializedName("ld")
        var deviceLanguage: String? = null

        @SerializedName("lc")
        var deviceCountry: String? = null

        @SerializedName("la")
        var appLanguage: String? = null

        /**
         * fetchConfig sets this to null instead of an empty list, and a default Gson instance
         * omits null fields from the JSON.
         */
        @SerializedName("fp")
        var foundPurchases: List<FoundPurchase>? = null

        @SerializedName("rc")
        var certRsaSize = 0

        @SerializedName("rk")
        var kirlifRsaSize = 0
    }

    companion object {
        /**
         * Returns null until refreshConfigIfStale has restored or fetched a config.
         */
        fun getCachedConfig(): AppConfig? {
            return cachedConfigRef.get()
        }

        /**
         * Creates and stores a random UUID on the first call so that later calls return the same
         * ID; the class-wide lock stops two concurrent first calls from storing different IDs.
         */
        fun getInstallId(): String? {
            synchronized(AppConfig::class.java) {
                val sf = AppContext.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                var installId = sf.getString(installIdKey, null)

                if (installId == null) {
                    installId = UUID.randomUUID().toString()
                    sf.edit().putString(installIdKey, installId).apply()
                }

                return installId
            }
        }

        fun getAppSetId(): String? {
            synchronized(AppConfig::class.java) {
                val sf = AppContext.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // Null until setAppSetId has stored a value.
                return sf.getString(appSetIdKey, null)
            }
        }

        fun setAppSetId(appSetId: String?) {
            synchronized(AppConfig::class.java) {
                val sf = AppContext.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                sf.edit().putString(appSetIdKey, appSetId).apply()
            }
        }

        fun refreshConfigIfStale() {
            val now = System.currentTimeMillis()
            val last = lastFetchMillis.get()
            // 30 * 60 * 1000 = 1,800,000 ms since the last attempt; at startup last is 0, so the
            // first call always passes this check.
            if (now - last < (30L * 60L * 1000L)) return
            val context = AppContext.getContext()
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // Returning here leaves lastFetchMillis unchanged, so the next call tries again.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) return
            // Claims the attempt: if two threads pass the checks with the same last value, only
            // one swaps in now and continues. Because the timestamp is set before the fetch, a
            // failed fetch still waits 30 minutes before the next try.
            if (!lastFetchMillis.compareAndSet(last, now)) return

            val gson = GsonBuilder().create()
            val preferences = context.getSharedPreferences("appconf", Context.MODE_PRIVATE)

            // Runs only on the very first attempt with nothing in memory. It republishes the
            // previous run's stored JSON so listeners get a config without waiting for the
            // network; a parse failure is ignored and the fetch still runs.
            if (cachedConfigRef.get() == null && last <= 0) {
                val json = preferences.getString("lastconf", null)
                if (json != null) {
                    try {
                        val config = gson.fromJson(json, AppConfig::class.java)
                        cachedConfigRef.set(config)
                        EventBus.getDefault().post(ConfigUpdated())
                    } catch (_: Exception) {
                    }
                }
            }

            // The HTTP call is blocking, so it runs on AsyncExec rather than on the caller's
            // thread.
            AsyncExec.execute { cacheConfig(now, gson, preferences) }
        }

        /**
         * Only a non-null result is saved and published, so a failed fetch leaves the previously
         * cached config in place.
         */
        private fun cacheConfig(now: Long, gson: Gson, preferences: SharedPreferences) {
            lastFetchMillis.set(now)
            val config = fetchConfig()
            if (config != null) {
                val json = gson.toJson(config)
                preferences.edit().putString("lastconf", json).apply()
                cachedConfigRef.set(config)
                EventBus.getDefault().post(ConfigUpdated())
            }
        }

        /**
         * Returns the parsed config, or null on a non-successful status, a missing body or any
         * exception; the response is always closed in finally.
         */
        private fun fetchConfig(): AppConfig? {
            val systemInfo = SystemInfo.getInstance()
            val globalPref = AppContext.getDefaultPreferences()
            // The value stored in the default preferences under configStateKey is sent as the
            // unlock code.
            val cachedUnlockCode = globalPref.getString(configStateKey, null)
            val defaultLocale = LocaleHelper.getDefaultLocale()

            val params = ConfigParams()
            params.installId = getInstallId()
            params.installedAt = SyncSettings.getInstance().getFirstInstalledAt()
            params.appid = AppContext.getContext().packageName
            params.installerPackage = systemInfo.installer
            params.versionCode = systemInfo.versionCode
            params.versionName = systemInfo.versionName
            params.upgrade = systemInfo.upgradeInfo
            params.unlockCode = cachedUnlockCode
            params.apkSig = systemInfo.sigDigest
            params.proKeyVersionCode = systemInfo.getProKeyVersionCode()
            params.proKeyVersionName = systemInfo.getProKeyVersionName()
            params.proKeyInstallerPackage = systemInfo.getProKeyInstallerPackage()
            params.proKeyApkSig = systemInfo.getProKeyApkSig()
            params.manufacturer = systemInfo.manufacturer
            params.deviceCodename = Build.DEVICE
            params.deviceModel = systemInfo.model
            params.apiLevel = Build.VERSION.SDK_INT
            params.deviceLanguage = defaultLocale.language
            params.deviceCountry = defaultLocale.country
            params.appLanguage = LocaleHelper.getSavedLanguage(AppContext.getContext())
            params.appSetId = getAppSetId()
            params.foundPurchases = FoundPurchase.loadPurchases()
            if (params.foundPurchases!!.isEmpty()) {
                params.foundPurchases = null
            }
            params.certRsaSize = SyncEngine.getCertRsaSize()
            params.kirlifRsaSize = SyncEngine.getKirlifRsaSize()

            val account = RemoteAccount.getFirstAccount()
            if (account != null && account.getUsedSpace() > 0) {
                params.storageQuotaMb = account.getUsedSpace() / 1048576 // in megabytes
            }
            params.notes = (AppContext.getApp() as SyncApp).appId

            // With usage stats turned off, "noga" is appended, after a comma when notes already
            // hold text: "abc" becomes "abc,noga", while null or blank becomes "noga".
            if (!SyncSettings.getInstance().isSendUsageStats()) {
                val notes = params.notes
                params.notes = if (notes.isNullOrBlank()) {
                    ""
                } else {
                    "$notes,"
                }
                params.notes += "noga"
            }

            val gson = GsonBuilder().create()
            val requestParams = gson.toJson(params)
            val requestBody = requestParams.toRequestBody(requestMediaType.toMediaType())

            val request = Request.Builder().url(configUrl).post(requestBody).build()
            val client = HttpClient.getClient()
            var response: Response? = null

            try {
                response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // A missing body returns null; finally still closes the response.
                    val body = response.body ?: return null
                    val config = gson.fromJson(body.string(), AppConfig::class.java)

                    val billingHelper = BillingHelper.Companion.getInstance()
                    if (config?.voidedPurchaseTokens != null) {
                        FoundPurchase.removeVoidedPurchases(config.voidedPurchaseTokens!!)

                        // The licence state is read before and after the entitlement update, and
                        // only a change from licensed to unlicensed calls
                        // SyncSettings.migrateSettings.
                        val wasLicensed = systemInfo.isLicensed()
                        billingHelper.updateEntitlements(FoundPurchase.loadPurchases())
                        if (!systemInfo.isLicensed() && wasLicensed) {
                            SyncSettings.migrateSettings()
                        }
                    }

                    if (config != null) {
                        billingHelper.saveTrialPeriod(if (config.freeTrialDays > 0) config.freeTrialDays else 14)
                    }

                    if (config != null && !TextUtils.isEmpty(config.action)) {
                        val prefs = AppContext.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                        // The action is trimmed of leading and trailing characters up to and
                        // including space, then stored as int 1 under that name; for example " x "
                        // is stored under "x".
                        prefs.edit().putInt(config.action!!.trim { it <= ' ' }, 1).apply()
                    }

                    return config
                }
            } catch (_: Exception) {
            } finally {
                Utils.closeResponse(response)
            }

            return null
        }

        /**
         * Built from a Base32 string held as bytes and decoded once, on first access; the result
         * names the default-preferences entry read as the unlock code.
         */
        val configStateKey: String by lazy { String(
            Base32.decode(
                String(
                    byteArrayOf(
                        0x6B, 0x62, 0x6A, 0x65, 0x6B, 0x72, 0x73, 0x37, 0x6B, 0x76, 0x68, 0x65, 0x79,
                        0x74, 0x32, 0x64, 0x6A, 0x6E, 0x70, 0x75, 0x67, 0x74, 0x32, 0x65, 0x69, 0x75
                    ),
                    StandardCharsets.UTF_8
                )
            ),
            StandardCharsets.UTF_8
        ) }
        /**
         * Endpoint that receives the config POST.
         */
        private val configUrl = String(byteArrayOf(
            0x68, 0x74, 0x74, 0x70, 0x73, 0x3A, 0x2F, 0x2F, 0x61, 0x70, 0x70, 0x73, 0x2E, 0x6D, 0x65, 0x74,
            0x61, 0x63, 0x74, 0x72, 0x6C, 0x2E, 0x63, 0x6F, 0x6D, 0x2F, 0x61, 0x75, 0x74, 0x6F, 0x73, 0x79,
            0x6E, 0x63, 0x2F, 0x76, 0x31, 0x2F, 0x61, 0x70, 0x70, 0x63, 0x6F, 0x6E, 0x66, 0x69, 0x67
        ),
            StandardCharsets.UTF_8
        )
        /**
         * Name of the private preferences file that holds the install ID, the app-set ID and the
         * action flags.
         */
        private val prefsName = String(byteArrayOf(
            0x69,
            0x6E,
            0x73,
            0x74,
            0x61,
            0x6C,
            0x6C,
            0x61,
            0x74,
            0x69,
            0x6F,
            0x6E
        ),
            StandardCharsets.UTF_8
        )
        private val installIdKey = String(byteArrayOf(0x69,0x6E,0x73,0x74,0x61,0x6C,0x6C,0x49,0x64), StandardCharsets.UTF_8)
        private val appSetIdKey = String(byteArrayOf(0x61,0x70,0x70,0x53,0x65,0x74,0x49,0x64), StandardCharsets.UTF_8)
        private val firstSpareKey = String(byteArrayOf(0x75,0x6C,0x74,0x69,0x6D,0x61,0x74,0x65), StandardCharsets.UTF_8)
        private val secondSpareKey = String(byteArrayOf(0x70,0x72,0x6F), StandardCharsets.UTF_8)
        private val thirdSpareKey = String(byteArrayOf(0x6E,0x6F,0x61,0x64,0x73), StandardCharsets.UTF_8)
        private val requestMediaType = String(byteArrayOf(
            0x61,
            0x70,
            0x70,
            0x6C,
            0x69,
            0x63,
            0x61,
            0x74,
            0x69,
            0x6F,
            0x6E,
            0x2F,
            0x6A,
            0x73,
            0x6F,
            0x6E
        ),
            StandardCharsets.UTF_8
        )

        /**
         * Shared by the startup restore, cacheConfig and getCachedConfig, which run on different
         * threads.
         */
        private val cachedConfigRef = AtomicReference<AppConfig?>()
        /**
         * Wall-clock time of the last fetch attempt in milliseconds; 0 means no attempt yet, which
         * refreshConfigIfStale uses to detect its first call.
         */
        private val lastFetchMillis = AtomicLong(0)
    }
}

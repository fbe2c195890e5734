/*
 * Decides whether autosync may run and explains why it cannot, based on the power source, the
 * active network, the Wi-Fi name and settings held in preferences, SyncSettings and FolderPair.
 * syncBlockReason builds a user-facing reason across all enabled autosync pairs: the switch first,
 * then powerWarning, then networkWarning. The per-pair checks, shouldSyncPair and canUploadPair,
 * combine isPowerConditionSatisfied with isNetworkConditionSatisfied2. They differ only in whether
 * having no active network counts as satisfied. isSyncing and isReadyToSync add the retry state
 * from SyncState.
 */
package com.cylenex.autosync.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.cylenex.autosync.R
import com.cylenex.autosync.app.LocationRequestDelegate
import com.cylenex.autosync.app.MainActivity
import com.cylenex.autosync.app.NotificationHelper
import com.cylenex.autosync.app.SyncApp
import com.cylenex.autosync.monitor.NetworkMonitor
import com.cylenex.autosync.monitor.PowerSourceMonitor
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L

object SyncConditions {
    /**
     * Returns true when both lists are empty. The allowlist is the pair's own when a pair is given
     * and the global one only for a null pair, while the denylist is always global. A nonempty
     * allowlist decides alone, and the denylist is then ignored.
     */
    private fun isSsidAllowed(folderPair: FolderPair?): Boolean {
        val settings = SyncSettings.getInstance()
        val allowList = folderPair?.autosyncWifiAllowlist ?: settings.getWifiAllowlist()
        val denyList = settings.getWifiDenylist()
        if (allowList.isEmpty() && denyList.isEmpty()) {
            return true
        }
        val context = AppContext.context
        val ssid = NetworkMonitor.wifiSsid

        // The system reports this placeholder when the SSID can't be read, and that case counts as
        // not allowed. In the background, the user is notified only when location permission
        // (foreground and background) or location services are missing.
        if (TextUtils.equals(ssid, "<unknown ssid>")) {
            if (!SyncApp.isInForeground) {
                val locationAllowed = LocationRequestDelegate.hasLocationPermission() && LocationRequestDelegate.hasBackgroundLocationPermission()
                val locationServiceEnabled = LocationRequestDelegate.isLocationServiceEnabled()
                L.warn("SyncConditions.checkSSID: cannot read SSID, permissionGranted={}, locationServiceEnabled={}", locationAllowed, locationServiceEnabled)
                if (!locationAllowed || !locationServiceEnabled) {
                    NotificationHelper.showNotificationWithSubtext(214, context.getString(R.string.ssid_unreadable_title), context.getString(R.string.ssid_unreadable_text), MainActivity::class.java)
                }
            }
            return false
        }
        val strippedSsid = ssid?.trim()
        if (allowList.isNotEmpty()) {
            for (ssid2 in allowList) {
                // An entry matches either the raw SSID or its quoted form, so the entry Home
                // matches both Home and "Home".
                if (ssid2 == strippedSsid || '"'.toString() + ssid2 + '"' == strippedSsid) {
                    return true
                }
            }
            L.info("SyncConditions.checkSSID: ssid = '{}', allowlist = {}", strippedSsid, allowList)
            return false
        }
        L.info("SyncConditions.checkSSID: ssid = '{}', denylist = {}", strippedSsid, denyList)
        for (ssid2 in denyList) {
            if (ssid2 == strippedSsid || '"'.toString() + ssid2 + '"' == strippedSsid) {
                L.info("SyncConditions.checkSSID: SSID matched denylist entry = {}", ssid2)
                return false
            }
        }
        return true
    }

    /**
     * Gives a battery-based block reason, or null. minBat starts at 101, above any level, and ends
     * as the lowest autosyncMinBat among enabled autosync pairs that are not charging-only. If no
     * such pair exists it stays 101, and the result is the not-charging reason. Otherwise,
     * capacity 40 against minBat 50 gives the battery-low reason, and capacity 60 gives null.
     */
    private val powerWarning: String?
        get() {
            val batLevel = PowerSourceMonitor.Companion
            if (batLevel.isCharging()) {
                return null
            }
            val capacity = batLevel.getBatteryLevel()
            if (capacity == 0) {
                return null // cannot determine battery level
            }
            var minBat = 101
            for (fp in FolderPair.getAll()) {
                if (fp.isEnabled && fp.isAutosyncEnabled && !fp.isAutosyncChargingOnly
                        && fp.autosyncMinBat < minBat) {
                    minBat = fp.autosyncMinBat
                }
            }
            if (capacity >= minBat && minBat != 101) {
                return null // has sufficient bat
            }
            return AppContext.context
                    .getString(if (minBat == 101) R.string.reason_not_charging else R.string.reason_battery_low)
        }

    /**
     * Gives a network-based block reason, or null. It looks at the active network and at the
     * settings of all enabled autosync pairs together, unlike isNetworkConditionSatisfied2, which
     * checks one pair.
     */
    private val networkWarning: String?
        get() {
            val context = AppContext.context
            val cm = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any exception while reading the active network is logged and treated like having no
            // network.
            val netInfo = try {
                cm.activeNetworkInfo
            } catch (e: Exception) {
                L.error("Unexpected exception", e)
                null
            }
            if (netInfo == null) {
                return context.getString(R.string.reason_no_network)
            }
            if (netInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                return null // ethernet has no restrictions
            }
            // Below API 26 metering isn't checked, so every Wi-Fi network takes this branch and is
            // matched against the global SSID lists only.
            if (netInfo.type == ConnectivityManager.TYPE_WIFI &&
                    (Build.VERSION.SDK_INT < 26 || !cm.isActiveNetworkMetered)) {
                // unmetered wifi: only the SSID matters
                return if (!isSsidAllowed(null)) context
                        .getString(R.string.reason_wifi_ssid_not_allowed) else null
            }
            // some 2G/3G pair allows roaming
            var allow2G = false
            // some pair may sync over 2G/3G
            var act2g = false
            // no pair allows metered wifi
            var meteredWifi = true
            // some 2G/3G pair allows slow networks
            var allowSlow2G = false
            // Only pairs with autosyncNetworkType 1 feed the three 2G/3G flags, while every
            // enabled autosync pair takes part in the metered-Wi-Fi flag.
            for (fp in FolderPair.getAll()) {
                if (fp.isEnabled && fp.isAutosyncEnabled) {
                    if (fp.autosyncNetworkType == 1) {
                        allow2G = allow2G || fp.isAutosync3gRoaming
                        act2g = true
                        allowSlow2G = allowSlow2G || fp.isSlow2gAllowed
                    }
                    meteredWifi = meteredWifi && !fp.isMeteredWifiAllowed
                }
            }
            // The checks run in this order and the first match wins: metered Wi-Fi, no pair
            // allowing non-Wi-Fi networks, roaming, then the listed mobile subtypes. For example,
            // on mobile data with no pair of network type 1, the reason is waiting for Wi-Fi.
            if (meteredWifi && netInfo.type == ConnectivityManager.TYPE_WIFI && Build.VERSION.SDK_INT >= 26 && cm.isActiveNetworkMetered) {
                return context.getString(R.string.reason_metered_wifi)
            }
            if (!act2g && netInfo.type != ConnectivityManager.TYPE_WIFI) {
                return context.getString(R.string.reason_waiting_for_wifi)
            }
            if (netInfo.type == ConnectivityManager.TYPE_MOBILE && netInfo.isRoaming && !allow2G) {
                return context.getString(R.string.reason_roaming)
            }
            // isSlowNetworkSubtype is false for the six listed subtypes. So this reason is given
            // on one of those subtypes unless some 2G/3G pair allows slow networks.
            return if (netInfo.type == ConnectivityManager.TYPE_MOBILE && !isSlowNetworkSubtype(netInfo.subtype) && !allowSlow2G) {
                context.getString(R.string.reason_slow_network)
            } else null
        }

    /**
     * Returns true only when the subtype is none of the six listed ones.
     */
    private fun isSlowNetworkSubtype(subtype: Int): Boolean {
        return (subtype != TelephonyManager.NETWORK_TYPE_GPRS // 1
                && subtype != TelephonyManager.NETWORK_TYPE_EDGE // 2
                && subtype != TelephonyManager.NETWORK_TYPE_CDMA // 4
                && subtype != TelephonyManager.NETWORK_TYPE_1xRTT // 7
                && subtype != TelephonyManager.NETWORK_TYPE_IDEN // 11
                && subtype != TelephonyManager.NETWORK_TYPE_GSM) // 16
    }

    /**
     * Decides for one pair whether the current network fits its settings. nullNetworkIsOkay is the
     * answer when there is no active network: canUploadPair passes true, while shouldSyncPair and
     * hasSyncableFolder pass false. A SecurityException anywhere in the checks returns true.
     */
    private fun isNetworkConditionSatisfied2(nullNetworkIsOkay: Boolean, folderPair: FolderPair): Boolean {
        val context = AppContext.context
        try {
            val cm = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var netInfo: NetworkInfo? = null
            // Only a NullPointerException is caught here, and the network is then treated as
            // missing.
            try {
                netInfo = cm.activeNetworkInfo
            } catch (e: NullPointerException) {
                L.error("Unexpected exception", e)
            }

            if (netInfo == null) {
                L.debug("isNetworkConditionSatisfied: getActiveNetworkInfo() => null, (nullNetworkIsOkay = {})", nullNetworkIsOkay)
                return nullNetworkIsOkay
            }
            if (netInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                return true // ethernet has no restrictions
            }
            // On API 26 and up, metered Wi-Fi needs the pair's permission. After that, the SSID is
            // checked against the pair's allowlist and the global denylist.
            if (netInfo.type == ConnectivityManager.TYPE_WIFI) {
                if (Build.VERSION.SDK_INT >= 26 && cm.isActiveNetworkMetered && !folderPair.isMeteredWifiAllowed) {
                    return false
                }
                return isSsidAllowed(folderPair)
            }
            if (netInfo.type == ConnectivityManager.TYPE_MOBILE &&
                    !isSlowNetworkSubtype(netInfo.subtype) && !folderPair.isSlow2gAllowed) {
                L.debug("Active network too slow: type={}({}), subType={}({}), isRoaming={}, state={}",
                        netInfo.typeName,
                        netInfo.type,
                        netInfo.subtypeName,
                        netInfo.subtype,
                        netInfo.isRoaming,
                        netInfo.state)
                return false
            }
            // Any other network, such as mobile, passes only if the pair's autosyncNetworkType is
            // 1. When roaming, the pair must also allow roaming, and a listed subtype also needs
            // isSlow2gAllowed.
            if (folderPair.autosyncNetworkType != 1) {
                return false
            }
            return if (!folderPair.isAutosync3gRoaming && netInfo.isRoaming) {
                false
            } else true
        } catch (e: SecurityException) {
            // network state is not accessible, do not block the sync
            L.warn("isNetworkConditionSatisfied() cannot access network state, returns true", e)
            return true
        }

    }

    /**
     * A device that is not charging and reports battery level 0 passes every pair. Otherwise,
     * charging passes, charging-only pairs fail, and the rest need the level at or above
     * autosyncMinBat; for example, level 45 fails a pair with a minimum of 50.
     */
    private fun isPowerConditionSatisfied(folderPair: FolderPair): Boolean {
        val batLevel = PowerSourceMonitor.Companion
        val isCharging = batLevel.isCharging()
        if (!isCharging && batLevel.getBatteryLevel() == 0) {
            // cannot detect the power source, assume its chargeable.
            return true
        }
        if (batLevel.isCharging()) {
            // is charging, any pair is acceptable
            return true
        }
        if (folderPair.isAutosyncChargingOnly) {
            // has chargingOnly setting, but is not charging now
            return false
        }
        // sync is allowed if min battery level condition is satisfied
        return batLevel.getBatteryLevel() >= folderPair.autosyncMinBat
    }

    /**
     * Returns the first reason that blocks autosync: off when the switch or every pair is off,
     * then the power reason, then the network reason. Null means no reason was found.
     */
    val syncBlockReason: String?
        get() {
            if (!hasEnabledFolderPair) return AppContext.context.getString(R.string.reason_autosync_off)
            return powerWarning ?: return networkWarning
        }

    /**
     * A pending retry counts as ready even with no enabled pair. Otherwise this needs an enabled
     * pair and at least one logged-in account.
     */
    val isReadyToSync: Boolean
        get() {
            if (isSyncing) return true
            return hasEnabledFolderPair && RemoteAccount.getAllAccounts().any { it.isLoggedIn() }
        }

    /**
     * Does not read the global autosync switch itself; hasSyncableFolder adds that check.
     */
    fun shouldSyncPair(folderPair: FolderPair): Boolean {
        return folderPair.isEnabled &&
                folderPair.isAutosyncEnabled &&
                isPowerConditionSatisfied(folderPair) &&
                isNetworkConditionSatisfied2(false, folderPair)
    }

    fun hasSyncableFolder(): Boolean {
        if (!isAutosyncEnabled) return false
        return FolderPair.getAll().any { fp ->
            fp.isEnabled && fp.isAutosyncEnabled &&
                    isPowerConditionSatisfied(fp) &&
                    isNetworkConditionSatisfied2(false, fp)
        }
    }

    val isAutosyncEnabled: Boolean
        get() = AppContext
                .defaultPreferences
                .getBoolean("PREF_AUTOSYNC_ENABLED", false)

    val hasEnabledFolderPair: Boolean
        get() = isAutosyncEnabled && FolderPair.getAll().any { fp ->
                fp.isEnabled && fp.isAutosyncEnabled
            }

    /**
     * Same as shouldSyncPair, except that having no active network doesn't block the pair.
     */
    fun canUploadPair(folderPair: FolderPair): Boolean {
        return folderPair.isEnabled &&
                folderPair.isAutosyncEnabled &&
                isPowerConditionSatisfied(folderPair) &&
                isNetworkConditionSatisfied2(true, folderPair)
    }

    fun hasInstantUploadPair(): Boolean {
        if (!isAutosyncEnabled) return false
        return FolderPair.getAll().any { fp ->
            fp.isEnabled && fp.isAutosyncEnabled && fp.isInstantUploadEnabled
        }
    }

    /**
     * Reads its own preference keys rather than the pair settings. With nothing stored, the
     * minimum defaults to 50, so this returns true.
     */
    fun hasBatteryCondition(): Boolean {
        val settings = AppContext.defaultPreferences
        val chargingOnly = settings.getBoolean("PREF_AUTOSYNC_CHARGING_ONLY", false)
        val syncLimit = settings.getLong("PREF_AUTOSYNC_BATTERY_MIN", 50L)
        return chargingOnly || syncLimit > 0
    }

    /**
     * True while a failed sync waits for a retry. syncResult must be neither 0 nor 2, and
     * retryCount must be between 1 and the maximum. The retry setting for the sync mode must also
     * be on: always-try-again for normal sync, try-again-on-error for manual sync.
     */
    val isSyncing: Boolean
        get() {
            val settings = SyncSettings.getInstance()
            val state = SyncState.getInstance()
            return (state.syncResult != 0
                    && state.syncResult != 2
                    && state.retryCount > 0
                    && state.retryCount <= settings.getErrorMaxRetries()
                    && (state.syncMode == SyncMode.NORMAL_SYNC &&
                    settings.shouldAlwaysTryAgain() || state.syncMode == SyncMode.MANUAL_SYNC && settings.shouldTryAgainOnError()))
        }

    fun hasNetworkRestrictions(): Boolean {
        // Below API 27 this always returns false.
        if (Build.VERSION.SDK_INT < 27) return false
        // check global restriction
        val settings = SyncSettings.getInstance()
        // The global lists and pair lists count only while autosync is on, but the account
        // allowlists checked next count either way.
        if (isAutosyncEnabled && (settings.getWifiAllowlist().isNotEmpty() || settings.getWifiDenylist().isNotEmpty())) {
            return true
        }
        // any account has wifi allowlist
        if (RemoteAccount.getAllAccounts().any { it.getWifiAllowlist().isNotEmpty() }) return true
        // any folder pair has wifi allowlist
        return isAutosyncEnabled && FolderPair.getAll().any { fp ->
            fp.isEnabled && fp.isAutosyncEnabled && fp.autosyncWifiAllowlist.isNotEmpty()
        }
    }

    /**
     * apply() writes the preference asynchronously, while readers in this process see the new
     * value at once.
     */
    fun setAutosyncEnabled(enabled: Boolean) {
        AppContext.defaultPreferences
                .edit().putBoolean("PREF_AUTOSYNC_ENABLED", enabled).apply()
    }
}

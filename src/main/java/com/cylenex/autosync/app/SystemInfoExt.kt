package com.cylenex.autosync.app

import com.cylenex.autosync.iab.BillingHelper
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.SystemInfo

// What the app shell asks SystemInfo under these names. Members that SystemInfo itself declares
// later take precedence over these extensions.

/** The first-run setup (SetupActivity) has not been completed yet. */
fun SystemInfo.needsSetup(): Boolean = SyncSettings.getSettings().isFirstTime()

/** Pro features are unlocked by a verified purchase. */
fun SystemInfo.isProVersion(): Boolean = isPremium()

/** The ultimate upgrade was purchased (verified by the billing code). */
fun SystemInfo.isUltimateVersion(): Boolean = BillingHelper.getInstance().isUltimate()

/** The no-ads upgrade was purchased (verified by the billing code). */
fun SystemInfo.isNoAdsVersion(): Boolean = BillingHelper.getInstance().hasNoAds()

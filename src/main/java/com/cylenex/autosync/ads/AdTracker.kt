/*
 * Ad listener that logs each ad lifecycle callback as an event named after the prefix plus a
 * suffix; for example, the prefix "banner" gives "banner-clicked". The class is open for
 * subclassing.
 */
package com.cylenex.autosync.ads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.cylenex.autosync.util.Utils

open class AdTracker(private val prefix: String) : AdListener() {
    override fun onAdClicked() {
        Utils.logEvent("$prefix-clicked")
    }

    override fun onAdClosed() {
        Utils.logEvent("$prefix-closed")
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Utils.logEvent("$prefix-failed-to-load")
    }

    override fun onAdImpression() {
        Utils.logEvent("$prefix-impression")
    }

    override fun onAdLoaded() {
        Utils.logEvent("$prefix-loaded")
    }

    override fun onAdOpened() {
        Utils.logEvent("$prefix-opened")
    }
}

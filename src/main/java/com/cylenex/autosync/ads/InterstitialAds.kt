/*
 * Holds one lazily created interstitial ad and decides when to load and show it. preloadAd starts
 * a load when no ad is held or the held ad is older than 90 minutes. showAd shows the ad only when
 * ads are allowed, the configured spacing since the last show has passed and the app is in the
 * foreground. The ad and its load time live in memory and are cleared on load failure, dismissal
 * or show failure, while the spacing and the last-show time persist in the "interstitial_ads"
 * preferences.
 */
package com.cylenex.autosync.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.cylenex.autosync.R
import com.cylenex.autosync.app.AppConfig
import com.cylenex.autosync.app.SyncApp
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L
import java.util.Date
import java.util.concurrent.TimeUnit

class InterstitialAds private constructor() {
    private var loadedAd: InterstitialAd? = null
    /**
     * Zero means no ad is held; reloadAd resets it before each request.
     */
    private var loadedAtMillis: Long = 0L

    /**
     * A spacing of zero or less from the config turns interstitials off completely.
     */
    private fun canShowAd(): Boolean {
        if (secondsBetweenAds <= 0) return false
        if (!AdUtils.canLoadAds()) return false
        return SystemInfo.getBuildInfo().canShowInterstitials()
    }

    private fun reloadAd() {
        L.debug("InterstitialAds: reloadAd, previous ad loaded at {}", Date(loadedAtMillis))
        loadedAtMillis = 0L
        val appContext = AppContext.getContext()
        val adUnitId = appContext.getString(R.string.interstitial_ad_unit_id)

        val adRequest = AdUtils.createAdRequest()
        InterstitialAd.load(appContext, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                loadedAd = ad
                loadedAtMillis = System.currentTimeMillis()
                // Each loaded ad clears the held state once it is dismissed or fails to show, so
                // the next preloadAd loads a fresh one.
                ad.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        loadedAd = null
                        loadedAtMillis = 0L
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        loadedAd = null
                        loadedAtMillis = 0L
                    }
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                loadedAd = null
                loadedAtMillis = 0L
            }
        })
    }

    private val shouldShowAd: Boolean
        get() {
            if (!canShowAd()) return false

            val secondsBetweenAds = this.secondsBetweenAds
            if (secondsBetweenAds <= 0) return false
            val lastShown = getLastShowTimestamp()
            // For example, with a spacing of 300 seconds, a last show 200 seconds ago gives false
            // and one 301 seconds ago gives true; if no ad was ever shown, the stored 0 gives
            // true.
            return System.currentTimeMillis() - lastShown > secondsBetweenAds * 1000L
        }

    private val secondsBetweenAds: Long
        get() {
            val prefs = AppContext.getContext()
                .getSharedPreferences("interstitial_ads", Context.MODE_PRIVATE)
            // Stays -1 until an AppConfig is cached, which keeps canShowAd false.
            var secondsBetweenAds = prefs.getLong("seconds_between_ads", -1L)

            // is the cached value still valid?
            val appConfig = AppConfig.getCachedConfig()
            if (appConfig != null && secondsBetweenAds != appConfig.secondsBetweenInterstitialAds) {
                secondsBetweenAds = appConfig.secondsBetweenInterstitialAds
                prefs.edit().putLong("seconds_between_ads", secondsBetweenAds).apply()
            }

            return secondsBetweenAds
        }

    private fun setLastShowTimestamp(timestampMs: Long) {
        val prefs = AppContext.getContext()
            .getSharedPreferences("interstitial_ads", Context.MODE_PRIVATE)
        prefs.edit().putLong("last_show_timestamp", timestampMs).apply()
    }

    private fun getLastShowTimestamp(): Long {
        val prefs = AppContext.getContext()
            .getSharedPreferences("interstitial_ads", Context.MODE_PRIVATE)
        return prefs.getLong("last_show_timestamp", 0L)
    }

    fun showAd(activity: Activity?) {
        if (!shouldShowAd) return
        if (!SyncApp.isInForeground) return

        if (loadedAd != null) {
            val now = System.currentTimeMillis()
            // An ad older than 90 minutes is not shown; a reload is started and this call shows
            // nothing.
            if ((now - loadedAtMillis) > adIntervalMillis) {
                L.debug("InterstitialAds: interstitial-wanted-but-ad-too-old, loaded at {}", Date(loadedAtMillis))
                reloadAd()
                Utils.logEvent("interstitial-wanted-but-ad-too-old")
            } else {
                // The show time is stored before show is called, so the spacing check counts from
                // this attempt.
                setLastShowTimestamp(System.currentTimeMillis())
                loadedAd!!.show(activity!!)
                Utils.logEvent("interstitial-wanted-and-shown")
            }
        } else {
            L.debug("InterstitialAds: interstitial-wanted-but-noad")
            Utils.logEvent("interstitial-wanted-but-noad")
        }
    }

    fun preloadAd() {
        if (!canShowAd()) return

        if (loadedAd == null) {
            reloadAd()
        } else {
            val now = System.currentTimeMillis()
            if ((now - loadedAtMillis) > adIntervalMillis) {
                reloadAd()
            }
        }
    }

    companion object {
        private var instance: InterstitialAds? = null
        private val adIntervalMillis = TimeUnit.MINUTES.toMillis(90) // 90 minutes

        /**
         * Synchronized, so concurrent first calls still get a single shared instance.
         */
        @Synchronized
        fun getOrCreateInstance(): InterstitialAds {
            if (instance == null) {
                instance = InterstitialAds()
            }

            return instance!!
        }
    }
}

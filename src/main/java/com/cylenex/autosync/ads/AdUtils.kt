/*
 * Handles ad consent through Google's User Messaging Platform and sets up the Mobile Ads SDK.
 * requestConsent must run first from an Activity: it stores the ConsentInformation and asks for an
 * update, and when that succeeds it shows the consent form if one is required. Mobile Ads is
 * initialized once ads may be requested, either right away or after the form is dismissed. Until
 * consentInformation is set, canLoadAds returns true and createAdRequest asks for non-personalized
 * ads.
 */
package com.cylenex.autosync.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.cylenex.autosync.R
import com.cylenex.autosync.app.AppConfig
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.AsyncExec
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.logging.L

object AdUtils {
    /**
     * Set only by requestConsent, and read by every other consent check here.
     */
    private var consentInformation: ConsentInformation? = null

    /**
     * If canRequestAds is false the result is false. Otherwise the stored preference, false by
     * default, is overridden by a cached AppConfig value and saved. For example, stored false and
     * config canShowAds true returns true and stores true.
     */
    fun canLoadAds(): Boolean {
        // no consent requested yet
        val consentInfo = consentInformation ?: return true
        var canLoad = false
        if (consentInfo.canRequestAds()) {
            val prefs = AppContext.getContext().getSharedPreferences("adcfg", Context.MODE_PRIVATE)
            canLoad = prefs.getBoolean("canLoadAds", false)

            // is the cached value still valid?
            val appConfig = AppConfig.getCachedConfig()
            if (appConfig != null && canLoad != appConfig.canShowAds) {
                canLoad = appConfig.canShowAds
                prefs.edit().putBoolean("canLoadAds", canLoad).apply()
            }
        }

        return canLoad
    }

    private fun initializeAds(context: Context) {
        // The build-level switch is checked both here and in requestConsent.
        if (!SystemInfo.getBuildInfo().canShowAds()) return
        MobileAds.initialize(context)
        MobileAds.setAppMuted(true)
        MobileAds.setAppVolume(0.2f)
        // Device IDs from the test_device_ids resource array are applied to the SDK's request
        // configuration.
        val deviceList = AppContext.getContext().resources.getStringArray(R.array.test_device_ids)
        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
            .setTestDeviceIds(deviceList.toList())
            .build()
        MobileAds.setRequestConfiguration(requestConfiguration)
        // Runs on AsyncExec because AdvertisingIdClient.getAdvertisingIdInfo is a blocking call;
        // failures are only logged.
        AsyncExec.execute { logAdvertisingId() }

        // Ad preloading is scheduled only after the SDK has been initialized.
        PreloadAdJob.schedule()
    }

    private fun logAdvertisingId() {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext())
            L.debug("Advertising ID: {}", adInfo.id)
            L.debug("Limit ad tracking: {}", adInfo.isLimitAdTrackingEnabled)
        } catch (e: Exception) {
            L.warn("Cannot determine advertising ID", e)
        }
    }

    fun createAdRequest(): AdRequest {
        val builder = AdRequest.Builder()

        // without consent information, request non-personalized ads
        if (consentInformation == null) {
            val extras = Bundle()
            // The AdMob network extra "npa" set to "1" requests non-personalized ads.
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        return builder.build()
    }

    fun isConsentFormReady(): Boolean {
        return consentInformation != null && consentInformation!!.isConsentFormAvailable
    }

    fun requestConsent(activity: Activity) {
        if (!SystemInfo.getBuildInfo().canShowAds()) return

        val debugSettings = ConsentDebugSettings.Builder(activity).build()
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .setConsentDebugSettings(debugSettings)
            .build()

        val consentInfo = UserMessagingPlatform.getConsentInformation(activity)
        this.consentInformation = consentInfo

        // The callbacks arrive later, so the canRequestAds check below uses the consent state
        // already known from earlier sessions; onConsentGatheringDismissed checks again after the
        // form.
        consentInfo.requestConsentInfoUpdate(
            activity,
            params,
            { onConsentInfoUpdated(activity) },
            { error -> onConsentInfoUpdateFailed(error) }
        )

        if (consentInfo.canRequestAds()) {
            initializeAds(activity)
        }
    }

    private fun onConsentInfoUpdated(activity: Activity) {
        L.debug("Consent info update succeeded")

        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
            onConsentGatheringDismissed(activity, error)
        }
    }

    private fun onConsentGatheringDismissed(activity: Activity, error: FormError?) {
        L.warn("Consent gathering dismissed {}: {}", error?.errorCode, error?.message)

        // This depends on requestConsent having set consentInformation before this callback runs.
        if (consentInformation!!.canRequestAds()) {
            initializeAds(activity)
        }
    }

    private fun onConsentInfoUpdateFailed(error: FormError) {
        L.warn("Consent info update failed {}: {}", error.errorCode, error.message)
    }

    private fun onConsentFormLoaded(activity: Activity, form: ConsentForm) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
            onPrivacyFormDismissed(error)
        }
    }

    private fun onPrivacyFormDismissed(error: FormError?) {
        L.warn("Consent gathering dismissed {}: {}", error?.errorCode, error?.message)
    }

    private fun onConsentFormLoadFailed(error: FormError) {
        L.warn("Consent form cannot be loaded")
    }

    /**
     * Does nothing until a consent form is reported available; once it loads, the privacy options
     * form is shown.
     */
    fun showPrivacyForm(activity: Activity) {
        if (!isConsentFormReady()) {
            return
        }

        UserMessagingPlatform.loadConsentForm(
            activity,
            { form -> onConsentFormLoaded(activity, form) },
            { error -> onConsentFormLoadFailed(error) }
        )
    }

    fun showInterstitialAd() {
        InterstitialAds.getOrCreateInstance().preloadAd()
    }
}

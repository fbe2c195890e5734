package com.cylenex.autosync.ads

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.cylenex.autosync.databinding.AdCardViewBinding
import com.cylenex.autosync.iab.BillingHelper

/**
 * The banner card of the status page. It shows and loads a banner only while ads may be loaded
 * and the user has not bought "no ads"; the dismiss button hides it. The host forwards its
 * lifecycle through resume(), pause() and destroy().
 */
class AdCardView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val binding: AdCardViewBinding = AdCardViewBinding.inflate(LayoutInflater.from(context), this, true)
    private var adRequested = false
    private var dismissed = false

    init {
        visibility = View.GONE
        binding.dismissButton.setOnClickListener {
            dismissed = true
            visibility = View.GONE
        }
    }

    private fun canShowAds(): Boolean = AdUtils.canLoadAds() && !BillingHelper.instance.hasNoAds()

    fun resume() {
        if (dismissed || !canShowAds()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        if (!adRequested) {
            adRequested = true
            binding.adView.adListener = AdTracker("banner")
            binding.adView.loadAd(AdUtils.createAdRequest())
        }
        binding.adView.resume()
    }

    fun pause() {
        binding.adView.pause()
    }

    fun destroy() {
        binding.adView.destroy()
        adRequested = false
    }
}

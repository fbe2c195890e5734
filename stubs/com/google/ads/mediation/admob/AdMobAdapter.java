// Stand-in for com.google.android.gms:play-services-ads (not served).
// Only its class serves as the key of network extras in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

package com.cylenex.autosync.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.cylenex.logging.L

/**
 * Network and battery-optimisation facts of the device.
 */
object NetworkHelper {

    /** True when the active network is metered (mobile data, metered Wi-Fi). */
    @JvmStatic
    fun isMeteredNetwork(): Boolean {
        val cm = AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.isActiveNetworkMetered ?: false
    }

    /** True when the system does not apply battery optimisation (doze) to this app. */
    @JvmStatic
    fun isIgnoringBatteryOptimizations(): Boolean {
        val context = AppContext.get()
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        return pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    }

    /** Asks the user to exempt this app from battery optimisation. */
    @SuppressLint("BatteryLife")
    @JvmStatic
    fun requestDisableBatteryOptimization(activity: Activity) {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + activity.packageName))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            L.warn("Can't request battery optimisation exemption", e)
        }
    }
}

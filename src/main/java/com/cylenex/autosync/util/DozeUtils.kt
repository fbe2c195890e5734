/*
 * Decides whether background network work may run by combining connectivity with Android app
 * standby and doze state. It also shows a dialog telling the user how to exempt the app. The
 * dialog's text and positive-button label depend on manufacturer and Android version.
 * openBatterySettings repeats the same vendor and version test to pick the screen it opens, so the
 * two must change together. Below Android M no check reports a restriction.
 */
package com.cylenex.autosync.util

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.text.HtmlCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cylenex.autosync.R
import com.cylenex.logging.L
import com.squareup.phrase.Phrase

object DozeUtils {
    /**
     * Before M app standby does not exist, so false is returned.
     */
    private fun isAppInactive2(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            false
        } else {
            val context = AppContext.context
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            usageStatsManager.isAppInactive(context.packageName)
        }

    private fun isDeviceIdleMode2(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            false
        } else {
            val powerManager = AppContext.context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isDeviceIdleMode
        }

    /**
     * Before M there are no battery optimizations, so the app counts as exempt and true is
     * returned.
     */
    fun isIgnoringBatteryOptimizations2(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else {
            val context = AppContext.context
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }

    /**
     * The app is restricted when it is in standby, or when the device is dozing and the app is not
     * exempt. Doze alone, with an exemption, is not a restriction.
     */
    private fun isDozeRestricted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        if (isAppInactive2()) {
            L.info("App is in standby mode (doze inactive)")
            return true
        }
        if (isDeviceIdleMode2() && !isIgnoringBatteryOptimizations2()) {
            L.info("Device is dozing, app is not exempted from doze")
            return true
        }
        return false
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // A network that is only connecting counts as available, but a doze restriction overrides
        // any connection. For example, connected plus device idle without exemption gives false.
        return activeNetworkInfo?.isConnectedOrConnecting == true && !isDozeRestricted()
    }

    fun showDozeWarning(parentActivity: Activity) {
        // The message is HTML: an intro, one vendor- or version-specific paragraph and a closing
        // paragraph, joined by <p> tags and rendered in legacy HtmlCompat mode.
        var message = parentActivity.getString(R.string.doze_warning_intro) + "<p>"
        val systemInfo = SystemInfo.instance()
        val buttonResId: Int
        // Manufacturer names are compared case-insensitively, and Xiaomi and Redmi share one text.
        // Only pre-Android 12 devices from other makers get the battery-settings button label.
        if (systemInfo.manufacturer().equals("OnePlus", ignoreCase = true)) {
            message += parentActivity.getString(R.string.doze_warning_oneplus)
            buttonResId = R.string.doze_button_app_settings
        } else if (systemInfo.manufacturer().equals("Realme", ignoreCase = true)) {
            message += parentActivity.getString(R.string.doze_warning_realme)
            buttonResId = R.string.doze_button_app_settings
        } else if (systemInfo.manufacturer().equals("Xiaomi", ignoreCase = true) ||
            systemInfo.manufacturer().equals("Redmi", ignoreCase = true)
        ) {
            message += parentActivity.getString(R.string.doze_warning_xiaomi)
            buttonResId = R.string.doze_button_app_settings
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                message += parentActivity.getString(R.string.doze_warning_android12)
                buttonResId = R.string.doze_button_app_settings
            } else {
                message += parentActivity.getString(R.string.doze_warning_pre12)
                buttonResId = R.string.doze_button_battery_settings
            }
        }

        message += "<p>" + parentActivity.getString(R.string.doze_warning_closing)
        // Phrase replaces the app_name key in the combined text with the app's name.
        message = Phrase.from(message)
            .put("app_name", parentActivity.getString(R.string.app_name))
            .format()
            .toString()

        MaterialAlertDialogBuilder(parentActivity)
            .setTitle(R.string.doze_warning_title)
            .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setNeutralButton(R.string.doze_button_help) { _, _ -> showHelpLink(parentActivity) }
            .setPositiveButton(buttonResId) { _, _ -> openBatterySettings(parentActivity) }
            .show()
    }

    private fun openBatterySettings(parentActivity: Activity) {
        // Below M the positive button does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val systemInfo = SystemInfo.instance()
        // These vendors and Android 12+ use the app settings screen instead
        if (systemInfo.manufacturer().equals("OnePlus", ignoreCase = true) ||
            systemInfo.manufacturer().equals("Realme", ignoreCase = true) ||
            systemInfo.manufacturer().equals("Xiaomi", ignoreCase = true) ||
            systemInfo.manufacturer().equals("Redmi", ignoreCase = true) ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) {
            Utils.openAppSettings()
        } else {
            try {
                val intent = Intent()
                // Opens the system list of battery-optimization exemptions in a new task. On a
                // device without that screen the error is only logged.
                intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                parentActivity.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                L.error("Cannot launch ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS", ex)
            }
        }
    }

    private fun showHelpLink(parentActivity: Activity) {
        val helpLink =
            parentActivity.getString(R.string.doze_help_url)
        Utils.openUrl(parentActivity, helpLink)
    }
}

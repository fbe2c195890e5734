/*
 * Decides whether to prompt for an app update, using latestVersion and the update-mode flags from
 * AppConfig's cached config. isUpdateNewer compares the installed versionName with latestVersion
 * part by part. shouldAskToUpdate and recordUpdateDeclined share the "app_update" preferences. A
 * version different from the stored one always prompts, and repeated declines of the same version
 * delay the next prompt by 1 day, then 5 days, then never.
 */
package com.cylenex.autosync.app

import android.content.Context
import android.content.SharedPreferences
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.logging.L
import java.util.Objects
import java.util.concurrent.TimeUnit

object AppUpdateCheck {

    /** Check if current version should be updated */
    val isUpdateNewer: Boolean
        get() {
            // No cached config or no latest version means there is no update to offer.
            val latestVersion = latestVersion ?: return false
            val appVersion = SystemInfo.getInstance().versionName
            // Identical strings return early; strings that differ may still compare equal after
            // normalization, e.g. "1.2" and "v1.2.0" are not newer than each other.
            if (Objects.equals(latestVersion, appVersion)) {
                return false
            }
            // A null versionName becomes "", which compareTo treats as 0, so any latest version
            // with a positive part counts as newer.
            val currentVersion = Version(appVersion ?: "")
            val updateVersion = Version(latestVersion)
            return currentVersion < updateVersion
        }

    /** Get the version number of the latest app version */
    val latestVersion: String?
        get() {
            val config = AppConfig.getCachedConfig()
            return config?.latestVersion
        }

    val isImmediateUpdate: Boolean
        get() {
            val config = AppConfig.getCachedConfig()
            return config != null && config.immediateUpdate
        }

    fun shouldAskToUpdate(): Boolean {
        val latestVersion = latestVersion ?: return false
        val lastAskedVersion = prefs.getString("version", null)
        // The stored version is written only on a decline, so a new latest version prompts at once
        // regardless of the old schedule.
        if (latestVersion != lastAskedVersion) {
            return true
        }
        val askAgainAfter = prefs.getLong("askAgainAfter", 0)
        // -1 means never ask again; a missing value defaults to 0, which is always in the past, so
        // the prompt is due.
        return askAgainAfter >= 0 && System.currentTimeMillis() > askAgainAfter
    }

    fun recordUpdateDeclined() {
        val latestVersion = latestVersion ?: return
        var askDeclined = 0
        val storedLatestVersion = prefs.getString("version", null)
        if (latestVersion == storedLatestVersion) {
            // Defaults to 1 if the counter is missing, which makes this decline count as the
            // second.
            askDeclined = prefs.getInt("askDeclined", 1)
        } else {
            // A new version restarts the count at 0, so this decline counts as the first.
            prefs.edit().putString("version", latestVersion).apply()
        }

        askDeclined++
        prefs.edit().putInt("askDeclined", askDeclined).apply()

        val askAgainAfter: Long
        // Counts run 1 → ask again in 1 day, 2 → in 5 days, 3 or more → never, e.g. three declines
        // of "2.0" stop prompting until a different version arrives.
        when (askDeclined) {
            1 -> {
                askAgainAfter = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
                L.info("Ask user to update to {} again in 1 day", latestVersion)
            }
            2 -> {
                askAgainAfter = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(5)
                L.info("Ask user to update to {} again in 5 day", latestVersion)
            }
            else -> {
                askAgainAfter = -1
                L.info("Never ask user to update to {} again", latestVersion)
            }
        }

        prefs.edit().putLong("askAgainAfter", askAgainAfter).apply()
    }

    val isFlexibleUpdate: Boolean
        get() {
            val config = AppConfig.getCachedConfig()
            return config != null && config.flexibleUpdate
        }

    /**
     * Looked up again on each access instead of being held in a field.
     */
    private val prefs: SharedPreferences
        get() = AppContext.getContext().getSharedPreferences("app_update", Context.MODE_PRIVATE)

    private class Version(version: String) : Comparable<Version> {
        private var normalizedVersion: String

        init {
            // Keeps only digits and dots, e.g. "v2.10-beta" becomes "2.10"; an invalid result is
            // only logged, and comparison still goes ahead.
            normalizedVersion = version.replace("[^0-9.]".toRegex(), "")
            if (!normalizedVersion.matches("[0-9]+(\\.[0-9]+)*".toRegex())) {
                L.warn("Invalid version format: $normalizedVersion")
            }
        }

        override fun compareTo(other: Version): Int {
            val thisParts = normalizedVersion.split("\\.".toRegex()).toTypedArray()
            val thatParts = other.normalizedVersion.split("\\.".toRegex()).toTypedArray()
            val length = Math.max(thisParts.size, thatParts.size)
            for (i in 0..<length) {
                // Missing or non-numeric parts count as 0 and parts compare as integers, so "1.2"
                // equals "1.2.0" and "2.10" is greater than "2.9".
                val thisPart = if (i < thisParts.size) thisParts[i].toIntOrNull() ?: 0 else 0
                val thatPart = if (i < thatParts.size) thatParts[i].toIntOrNull() ?: 0 else 0
                if (thisPart < thatPart) {
                    return -1
                }
                if (thisPart > thatPart) {
                    return 1
                }
            }
            return 0
        }

        override fun equals(other: Any?): Boolean {
            return this === other || other is Version && compareTo(other) == 0
        }

        override fun hashCode(): Int {
            return normalizedVersion.hashCode()
        }
    }
}

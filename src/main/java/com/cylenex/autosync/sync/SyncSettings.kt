package com.cylenex.autosync.sync

import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.core.content.edit
import androidx.core.net.toUri
import com.google.gson.GsonBuilder
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.GlobMatcher
import com.cylenex.autosync.util.NetworkHelper
import com.cylenex.logging.L
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * SyncSettings - wrapper for SharedPreferences-backed settings, accessed as a singleton
 */
class SyncSettings private constructor() {

    private val prefs: SharedPreferences = AppContext.getDefaultPreferences()

    enum class Theme {
        LIGHT_THEME, DARK_THEME, BLACK_THEME, SYSTEM_DEFAULT_THEME
    }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so all threads share one instance.
         */
        private val instanceLazy = lazy { SyncSettings() }
        fun getSettings(): SyncSettings = instanceLazy.value

        @JvmStatic
        fun getInstance(): SyncSettings = instanceLazy.value

        val instance: SyncSettings
            @JvmName("instanceProperty") get() = instanceLazy.value

        /** Drops every stored setting, so each one reads as its default again. */
        @JvmStatic
        fun resetDefaults() {
            getSettings().prefs.edit().clear().apply()
        }

        /**
         * Apply migrations and defaults to the stored settings.
         */
        fun migrateSettings() {
            val settings = getSettings()

            // Disable PIN protection
            settings.setPinProtected(false)

            // Cap upload max size at 20MB
            if (settings.getUploadMaxFileSize() <= 0L || settings.getUploadMaxFileSize() > 20971520L) {
                settings.setUploadMaxFileSize(20971520L) // 20MB
            }
            if (settings.getUploadMaxFileSize3g() <= 0L || settings.getUploadMaxFileSize3g() > 20971520L) {
                settings.setUploadMaxFileSize3g(20971520L) // 20MB
            }

            // Keep only the first folder pair
            val folderPairs = FolderPair.getActivePairs()
            // Lists of zero or one pair are left untouched; otherwise only index 0 is stored back.
            if (folderPairs.size > 1) {
                val lfolderPairs = mutableListOf<FolderPair>()
                lfolderPairs.add(folderPairs[0])
                FolderPair.saveFolderPairs(lfolderPairs)
            }

            // remove upgrade timestamp
            settings.prefs.edit { remove("PREF_UPGRADED_AT") }
        }

        fun applyUpgradeDefaults() {
            val settings = getSettings()
            // Runs once per stored timestamp: any positive value means the upgrade defaults were
            // already applied.
            if (settings.prefs.getLong("PREF_UPGRADED_AT", -1L) > 0L) return
            settings.prefs.edit { putLong("PREF_UPGRADED_AT", System.currentTimeMillis()) }
            L.info("App upgraded, raise upload size limit to 'no limit'")
            // A limit of 0 means no limit, as the log line says; migrateSettings counts the same 0
            // as out of range.
            settings.setUploadMaxFileSize(0L)
            settings.setUploadMaxFileSize3g(0L)
        }

        private val tokenPattern = Pattern.compile("^(\"([^\"]+)\"|'([^']+)'|[^ ,\n]+)")
        private val separatorPattern = Pattern.compile("^[ ,\n]+")

        /**
         * Parse quoted or unquoted WiFi tokens from config string.
         * Supports formats: "quoted value", 'quoted value', and unquoted.
         * Tokens are separated by commas, spaces or newlines.
         */
        private fun parseTokens(s: String): List<String> {
            // Example: `"My Net", home,'a b'` gives ["My Net", "home", "a b"]. Quotes are stripped
            // only when a token both starts and ends with the same quote character.
            var input = s.trim()
            val results = mutableListOf<String>()

            // consume initial separators
            var m = separatorPattern.matcher(input)
            if (m.find()) {
                input = m.replaceFirst("")
            }

            // parse loop
            while (input.isNotEmpty()) {
                val tok = tokenPattern.matcher(input)
                // After separators are stripped the input starts with a non-separator character,
                // so the unquoted alternative normally matches; this break only guards against
                // looping forever.
                if (!tok.find()) break

                val all = tok.group().trim()
                var value = all
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = tok.group(2)!!
                } else if (value.startsWith("'") && value.endsWith("'")) {
                    value = tok.group(3)!!
                }
                results.add(value)

                // consume trailing separators
                input = tok.replaceFirst("")
                m = separatorPattern.matcher(input)
                if (m.find()) {
                    input = m.replaceFirst("")
                }
            }

            return results
        }
    }

    fun getAutosyncDaysOfWeek(): List<Int> {
        val json = prefs.getString("PREF_AUTOSYNC_DAYS_OF_WEEK", "[]")
        // The default "[]" yields an empty list when nothing is stored. Values are kept as JSON,
        // for example "[1,3,5]".
        return GsonBuilder().create().fromJson(json, Array<Int>::class.java)!!.asList()
    }

    fun setAutosyncDaysOfWeek(value: List<Int>) {
        val json = GsonBuilder().create().toJson(value)
        prefs.edit { putString("PREF_AUTOSYNC_DAYS_OF_WEEK", json) }
    }

    fun getAutosyncHoursOfDay(): List<Int> {
        val json = prefs.getString("PREF_AUTOSYNC_HOURS_OF_DAY", "[]")
        return GsonBuilder().create().fromJson(json, Array<Int>::class.java)!!.asList()
    }

    fun setAutosyncHoursOfDay(value: List<Int>) {
        val json = GsonBuilder().create().toJson(value)
        prefs.edit { putString("PREF_AUTOSYNC_HOURS_OF_DAY", json) }
    }

    fun getAutosyncInterval(): Long {
        // Default 2 * 60 * 60 * 1000 = 7,200,000 ms, i.e. 2 hours.
        return prefs.getLong("PREF_AUTOSYNC_INTERVAL", 2 * 60 * 60 * 1000L)
    }

    fun setAutosyncInterval(ms: Long) {
        prefs.edit { putLong("PREF_AUTOSYNC_INTERVAL", ms) }
    }

    fun isSmartChangeDetection(): Boolean = prefs.getBoolean("PREF_SMART_CHANGE_DETECTION", false)

    fun setSmartChangeDetection(enabled: Boolean) {
        prefs.edit { putBoolean("PREF_SMART_CHANGE_DETECTION", enabled) }
    }

    /** The shortest time between two autosyncs: the autosync interval. */
    fun getMinInterval(): Long = getAutosyncInterval()

    /** Autosync runs only on Wi-Fi ("wifi", the default) rather than on any network. */
    fun isWifiOnly(): Boolean = prefs.getString("PREF_AUTOSYNC_NETWORKS", "wifi") == "wifi"

    /** Detail level of the sync log (0 = default). */
    fun getLogLevel(): Int = prefs.getInt("PREF_SYNC_LOG_LEVEL", 0)

    fun getWeekInMillis(): Long {
        return TimeUnit.DAYS.toMillis(7L)
    }

    fun shouldNotifyAboutSyncErrors(): Boolean {
        // From Android 8 (API 26), the same check as supportsNotificationChannels, this always
        // returns true and the stored flag is ignored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
                prefs.getBoolean("PREF_NOTIFY_ABOUT_SYNC_ERRORS", true)
    }

    fun shouldTryAgainOnError(): Boolean {
        // Three states: "never" disables retries, "always" retries without limit, and any other
        // value still retries, but shouldAlwaysTryAgain returns false.
        return "never" != prefs.getString("PREF_ERROR_TRY_AGAIN", "always")
    }

    fun shouldAlwaysTryAgain(): Boolean {
        return "always" == prefs.getString("PREF_ERROR_TRY_AGAIN", "always")
    }

    fun getErrorWaitBeforeRetry(): Long {
        // Default 5 * 60 * 1000 = 300,000 ms, i.e. 5 minutes.
        return prefs.getLong("PREF_ERROR_WAIT_BEFORE_RETRY", 5 * 60 * 1000L)
    }

    fun getErrorMaxRetries(): Int {
        // Stored as a Long and truncated to Int.
        return prefs.getLong("PREF_ERROR_MAX_RETRIES", 1).toInt()
    }

    fun isFirstTime(): Boolean {
        return prefs.getBoolean("PREF_FIRST_TIME", true)
    }

    fun setFirstTime(isFirstTime: Boolean) {
        prefs.edit { putBoolean("PREF_FIRST_TIME", isFirstTime) }
    }

    fun getTheme(): Theme {
        // Any stored value other than the three listed, including the default, maps to the system
        // theme.
        return when (prefs.getString("PREF_UI_THEME", "default")) {
            "light" -> Theme.LIGHT_THEME
            "dark" -> Theme.DARK_THEME
            "black" -> Theme.BLACK_THEME
            else -> Theme.SYSTEM_DEFAULT_THEME
        }
    }

    fun shouldNotifyAboutChanges(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
                prefs.getBoolean("PREF_NOTIFY_ABOUT_CHANGES", true)
    }

    /**
     * Fail-safe biometric support check. This method must NEVER throw — it returns false on any error
     * and logs unexpected exceptions.
     */
    fun isBiometricSupported(): Boolean {
        return try {
            val context = AppContext.get()
            val auth = BiometricManager.from(context)
            val hasHardware = auth.canAuthenticate(BIOMETRIC_STRONG or BIOMETRIC_WEAK)

            // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, is
            // reported as unsupported.
            if (hasHardware != BiometricManager.BIOMETRIC_SUCCESS) {
                return false
            }

            return true
        } catch (e: Exception) {
            L.error("SyncSettings.isBiometricSupported: unexpected exception", e)
            false
        }
    }

    fun isFingerprintUnlockEnabled(): Boolean {
        return isBiometricSupported() && prefs.getBoolean("PREF_FINGERPRINT_UNLOCK", false)
    }

    fun getParallelDownloadCount(): Int {
        // Three parallel transfers when allowed, otherwise one at a time.
        return if (prefs.getBoolean("PREF_ALLOW_PARALLEL_DOWNLOADS", true)) 3 else 1
    }

    fun getParallelUploadCount(): Int {
        return if (prefs.getBoolean("PREF_ALLOW_PARALLEL_UPLOADS", true)) 3 else 1
    }

    fun getLastUpdatedAt(): Long {
        return prefs.getLong("PREF_LAST_UPDATED_AT", -1L)
    }

    fun setLastUpdatedAt(ms: Long) {
        prefs.edit { putLong("PREF_LAST_UPDATED_AT", ms) }
    }

    fun getFirstInstalledAt(): Long {
        return prefs.getLong("PREF_FIRST_INSTALLED_AT", -1L)
    }

    fun supportsNotificationChannels(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    fun shouldNotifyProgress(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
                prefs.getBoolean("PREF_NOTIFY_PROGRESS", true)
    }

    fun isPinProtected(): Boolean {
        // Both the flag and a stored code are required; a flag left set without a code counts as
        // unprotected.
        return prefs.getBoolean("PREF_PIN_PROTECTED", false) && prefs.getString("PREF_PIN_CODE", null) != null
    }

    fun setPinProtected(protected: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("PREF_PIN_PROTECTED", protected).apply()
        // Turning protection off also deletes the stored code, so re-enabling needs a new code.
        if (!protected) {
            editor.remove("PREF_PIN_CODE").apply()
        }
    }

    fun isPinMatching(pin: String): Boolean {
        return prefs.getString("PREF_PIN_CODE", "") == pin
    }

    fun isOnlyProtectAppSettings(): Boolean {
        return prefs.getBoolean("PREF_ONLY_PROTECT_APP_SETTINGS", false)
    }

    fun getPinTimeout(): Long {
        // Default 120,000 ms, i.e. 2 minutes.
        return prefs.getLong("PREF_PIN_TIMEOUT", 120_000L)
    }

    fun setPinCode(pin: String?) {
        prefs.edit {
            // A null or blank PIN removes the code instead of storing it, which also makes
            // isPinProtected return false.
            if (pin.isNullOrBlank()) {
                remove("PREF_PIN_CODE")
            } else {
                putString("PREF_PIN_CODE", pin)
            }
        }
    }

    /**
     * Get the list of exclude patterns (one per line from text area)
     */
    fun getExcludePatterns(): ArrayList<String> {
        val text = prefs.getString("PREF_EXCLUDE_PATTERNS", "")!!
        // Blank and whitespace-only lines are dropped, so the trailing newline written by
        // setExcludePatterns yields no empty pattern.
        val lines = text.split("\n")
        val patterns = ArrayList<String>()
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isNotEmpty()) {
                patterns.add(trimmed)
            }
        }
        return patterns
    }

    /**
     * Set exclude patterns from a list
     */
    fun setExcludePatterns(patterns: ArrayList<String>) {
        val sb = StringBuilder()
        for (p in patterns) {
            sb.append(p).append("\n")
        }
        prefs.edit { putString("PREF_EXCLUDE_PATTERNS", sb.toString()) }
    }

    /**
     * Check if a file path or one of its parent paths matches any of the exclude patterns
     */
    fun isExcludedByPattern(path: String): Boolean {
        // Patterns are read from preferences again on every call.
        val patterns = getExcludePatterns()
        for (pattern in patterns) {
            if (GlobMatcher.matches(pattern, path, caseSensitive = false)) {
                return true
            } else { // is it a match for any parent path?
                // Walks every ancestor too. Example: "/a/b/c.txt" is tested, then "/a/b", "/a" and
                // "/", so a pattern naming a folder excludes everything beneath it.
                var file: File? = File(path).parentFile
                while (file != null) {
                    if (GlobMatcher.matches(pattern, file.path, caseSensitive = false)) {
                        return true
                    }
                    file = file.parentFile
                }
            }
        }
        return false
    }

    /**
     * True when the path is excluded globally: by a default pattern or by a user pattern.
     */
    fun isExcludedPath(path: String): Boolean {
        return isDefaultExcluded(path) || isExcludedByPattern(path)
    }

    /**
     * Check if a path matches one of the default exclude patterns (patterns that are always excluded)
     */
    fun isDefaultExcluded(path: String): Boolean {
        // Convert to lowercase once for case-insensitive matching
        val lowerPath = path.lowercase(Locale.getDefault())

        val defaultPatterns = arrayOf(
            "**/android/data/com.dropbox.android/asset_cache",
            "**/android/data/com.dropbox.android/asset_cache/**",
            "**/android/data/com.dropbox.android/cache",
            "**/android/data/com.dropbox.android/cache/**",
            "**/android/data/com.dropbox.android/files",
            "**/android/data/com.dropbox.android/files/**",
            "**/android/data/com.cylenex.*/files/syncitemdb",
            "**/android/data/com.cylenex.*/files/syncitemdb/**",
            "**/android/data/com.cylenex.*/tmp",
            "**/android/data/com.cylenex.*/tmp/**",
            "**/android/data/com.cylenex.*/*.log",
            "**/.ttxfolder",
            "**/.#*"
        )
        for (pattern in defaultPatterns) {
            if (GlobMatcher.matches(pattern, lowerPath, caseSensitive = false)) {
                return true
            }
        }
        return false
    }

    val isLogfileEnabled: Boolean
        get() = prefs.getBoolean("PREF_LOGFILE_ENABLED", false)

    /**
     * Whether to hide Sync Log entries for file exclusions.
     */
    fun isSyncLogHideFileExclusions(): Boolean {
        return prefs.getBoolean("PREF_SYNC_LOG_HIDE_FILE_EXCLUSIONS", false)
    }

    fun setSyncLogHideFileExclusions(hide: Boolean) {
        prefs.edit { putBoolean("PREF_SYNC_LOG_HIDE_FILE_EXCLUSIONS", hide) }
    }

    // Upload maximum file size in bytes.
    fun getUploadMaxFileSize(): Long {
        return prefs.getLong("PREF_UPLOAD_MAX_FILE_SIZE", 20 * 1024 * 1024L)
    }

    fun setUploadMaxFileSize(size: Long) {
        prefs.edit { putLong("PREF_UPLOAD_MAX_FILE_SIZE", size) }
    }

    fun getUploadMaxFileSize3g(): Long {
        return prefs.getLong("PREF_UPLOAD_MAX_FILE_SIZE_3G", 20 * 1024 * 1024L)
    }

    fun setUploadMaxFileSize3g(size: Long) {
        prefs.edit { putLong("PREF_UPLOAD_MAX_FILE_SIZE_3G", size) }
    }

    fun getDownloadMaxFileSize3g(): Long {
        // Default 0, the same value applyUpgradeDefaults uses for no limit.
        return prefs.getLong("PREF_DOWNLOAD_MAX_FILE_SIZE_3G", 0L)
    }

    fun setDownloadMaxFileSize3g(size: Long) {
        prefs.edit { putLong("PREF_DOWNLOAD_MAX_FILE_SIZE_3G", size) }
    }

    fun getDownloadMaxFileSize(): Long {
        return prefs.getLong("PREF_DOWNLOAD_MAX_FILE_SIZE", 0L)
    }

    fun shouldWarnOn3g(): Boolean {
        return prefs.getBoolean("PREF_MANUAL_SYNC_WARN_3G", true) && NetworkHelper.isMeteredNetwork()
    }

    fun setManualSyncWarn3g(warn: Boolean) {
        prefs.edit { putBoolean("PREF_MANUAL_SYNC_WARN_3G", warn) }
    }

    // ==================== SD Card Access Management ====================

    /**
     * Store SD card access (URI) for a folder.
     * @param folderPath The folder path (e.g., "/Music/")
     * @param uri The URI for accessing the folder (from SAF)
     */
    fun addSdCardAccess(folderPath: String, uri: Uri) {
        // Ensure folder path ends with /
        val normalizedPath = if (!folderPath.endsWith("/")) folderPath + "/" else folderPath
        val sdCardAccess = getSdCardAccess()
        sdCardAccess[normalizedPath] = uri.toString()
        saveSdCardAccess(sdCardAccess)
    }

    /**
     * Remove SD card access for a folder path.
     */
    fun removeSdCardAccess(folderPath: String) {
        // Ensure folder path ends with /
        val normalizedPath = if (!folderPath.endsWith("/")) folderPath + "/" else folderPath
        val sdCardAccess = getSdCardAccess()
        sdCardAccess.remove(normalizedPath)
        saveSdCardAccess(sdCardAccess)
    }

    /**
     * Get stored URI for a folder path if SD card access exists.
     * @param folderPath The folder path (e.g., "/Android/data/com.app/files")
     * @return The URI if access exists, null otherwise
     */
    fun getSdCardUri(folderPath: String): Uri? {
        // Ensure folder path ends with /
        val normalizedPath = if (!folderPath.endsWith("/")) folderPath + "/" else folderPath
        val sdCardAccess = getSdCardAccess()
        val uriStr = sdCardAccess[normalizedPath]
        return uriStr?.toUri()
    }

    fun getSdCardAccess(): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        val serializedMap = prefs.getString("PREF_SD_CARD_ACCESS", "")!!
        // Stored format is "key\nvalue\n\n" per entry, so splitting on a blank line leaves a
        // trailing empty entry; it has one part, not two, and is skipped like any malformed entry.
        val entries = serializedMap.split("\n\n")
        for (entry in entries) {
            val keyVal = entry.split("\n")
            if (keyVal.size != 2) continue
            val k = keyVal[0].trim()
            val v = keyVal[1].trim()
            // On Android 13+ skip entries for /Android/data and /Android/obb
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val lk = k.lowercase(Locale.ROOT)
                if (lk.startsWith("/android/data/") || lk.startsWith("/android/obb/")) {
                    continue
                }
            }
            map[k] = v
        }
        return map
    }

    private fun saveSdCardAccess(sdCardAccess: Map<String, String>) {
        val sb = StringBuilder()
        for (k in sdCardAccess.keys) {
            val v = sdCardAccess[k]
            sb.append(k).append("\n")
            sb.append(v).append("\n")
            sb.append("\n") // end entry
        }
        prefs.edit { putString("PREF_SD_CARD_ACCESS", sb.toString()) }
    }

    // ==================== Instant Upload ====================

    fun isInstantUploadEnabled(): Boolean {
        return prefs.getBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", true)
    }

    // ==================== WiFi SSID Filter ====================

    /**
     * Get WiFi allowlist SSIDs (tokens split by comma or whitespace).
     * Quoted tokens allowed.
     */
    fun getWifiAllowlist(): Array<String> {
        val allowlist = prefs.getString("PREF_AUTOSYNC_WIFI_ALLOWLIST", "")!!
        return parseTokens(allowlist).toTypedArray()
    }

    /**
     * Save WiFi allowlist SSIDs (as comma-separated values, quoted where needed).
     */
    fun setWifiAllowlist(ssids: Array<String>) {
        // An SSID with a space or comma is wrapped in double quotes, or in single quotes if it
        // already holds a double quote, so parseTokens reads it back as one token. Example: My Net
        // is stored as "My Net".
        val quoted = ssids.map {
            if (it.contains(" ") || it.contains(",")) {
                if (!it.contains("\"")) "\"$it\"" else if (!it.contains("'")) "'$it'" else it
            } else {
                it
            }
        }
        prefs.edit { putString("PREF_AUTOSYNC_WIFI_ALLOWLIST", TextUtils.join(", ", quoted)) }
    }

    /**
     * Get WiFi denylist SSIDs. Tokens split by comma or whitespace.
     */
    fun getWifiDenylist(): Array<String> {
        val denylist = prefs.getString("PREF_AUTOSYNC_WIFI_DENYLIST", "")!!
        return parseTokens(denylist).toTypedArray()
    }

    /**
     * Save WiFi denylist SSIDs (as comma-separated values, quoted where needed).
     */
    fun setWifiDenylist(ssids: Array<String>) {
        // Same quoting rule as setWifiAllowlist, so parseTokens reads each SSID back whole.
        val quoted = ssids.map {
            if (it.contains(" ") || it.contains(",")) {
                if (!it.contains("\"")) "\"$it\"" else if (!it.contains("'")) "'$it'" else it
            } else {
                it
            }
        }
        prefs.edit { putString("PREF_AUTOSYNC_WIFI_DENYLIST", TextUtils.join(", ", quoted)) }
    }

    // ==================== Usage Statistics ====================

    /**
     * Whether to send usage statistics; default = true.
     */
    fun isSendUsageStats(): Boolean {
        return prefs.getBoolean("PREF_SEND_USAGE_STATS", true)
    }

    // ==================== Upload Hidden Files ====================

    /**
     * Whether to skip hidden files when uploading.
     * Default = false (hidden files are uploaded).
     */
    fun isUploadSkipHidden(): Boolean {
        return prefs.getBoolean("PREF_UPLOAD_SKIP_HIDDEN", false)
    }

    /**
     * Whether automation is enabled.
     */
    fun isAutomationEnabled(): Boolean {
        return prefs.getBoolean("PREF_AUTOMATION_ENABLED", false)
    }

    /**
     * Set automation enabled state.
     */
    fun setAutomationEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("PREF_AUTOMATION_ENABLED", enabled) }
    }

    /**
     * Get automation secret.
     */
    fun getAutomationSecret(): String? {
        return prefs.getString("PREF_AUTOMATION_SECRET", null)
    }

    /**
     * Set automation secret; clearing it also disables automation.
     */
    fun setAutomationSecret(secret: String?) {
        val editor = prefs.edit()
        // Clearing the secret also turns automation off in the same apply, so automation is never
        // left enabled with no secret stored.
        if (secret != null) {
            editor.putString("PREF_AUTOMATION_SECRET", secret).apply()
        } else {
            editor
                .remove("PREF_AUTOMATION_SECRET")
                .putBoolean("PREF_AUTOMATION_ENABLED", false)
                .apply()
        }
    }
}

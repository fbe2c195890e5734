/*
 * FolderPair holds one local-to-remote sync pairing, and its companion loads, migrates and saves
 * the whole list as Gson JSON in the default preferences. Only @Expose fields are stored. The
 * per-pair sync options live in private underscore fields, which the public properties read only
 * while overriding is stored on the pair and allowed by SystemInfo; otherwise the properties fall
 * back to SyncSettings or preference values. Path helpers map files between the local and remote
 * roots without regard to letter case and cross-check the result against SyncItemDb, while
 * isFileSyncable, isPathIncluded and matchesPattern decide which files take part. Every list query
 * re-reads and re-parses the preferences, so a change to a returned pair lasts only after
 * saveFolderPairs, which first cancels a running sync and then asks SyncScheduler to update.
 */
package com.cylenex.autosync.sync

import android.text.TextUtils
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.sync.remote.RemoteSpace
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.DocFile
import com.cylenex.autosync.util.StringUtils
import com.cylenex.autosync.util.GlobMatcher
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.logging.L
import java.io.File
import java.lang.reflect.Type
import java.util.Arrays
import java.util.Locale
import kotlin.math.abs

/**
 * Built with a RemoteAccount to fill in the provider name and account id, or with null when Gson
 * deserializes; every construction, Gson's included, draws a new id from the companion counter.
 */
class FolderPair(remoteAccount: RemoteAccount?) {

    /**
     * Pre-incremented from the shared counter, so new pairs get seed+1, seed+2 and so on; for
     * loaded pairs Gson writes the stored "id" over this value, and equals and hashCode both start
     * from it.
     */
    @Expose
    @SerializedName("id")
    val id: Long = ++idCounter

    /** Set by the folder pairs list when the local or remote folder is missing; not stored. */
    var localFolderError: String? = null
    var remoteFolderError: String? = null

    @Expose
    @SerializedName("localFolder")
    var localFolder: String = ""

    /**
     * Both account fields are null when built with null; getRemoteAccount, getActivePairs and the
     * per-account queries look pairs up by remoteAccountId alone.
     */
    @Expose
    @SerializedName("remoteAccountType")
    var remoteAccountType: String? = remoteAccount?.getProviderName()

    @Expose
    @SerializedName("remoteAccountId")
    var remoteAccountId: String? = remoteAccount?.getAccountId()

    @Expose
    @SerializedName("remoteFolder")
    var remoteFolder = ""

    @Expose
    @SerializedName("syncMethod")
    var syncMethod = SyncMethod.TWO_WAY

    @Expose
    @SerializedName("waitBeforeDelete")
    var waitBeforeDelete: Long = 0

    /**
     * Nullable on purpose: null means not stored yet, and the isExcludeHiddenFiles getter then
     * copies in the global SyncSettings value. The constructor sets true, but createFromType
     * resets it to null before Gson fills fields, so JSON without this key keeps null.
     */
    @Expose
    @SerializedName("excludeHiddenFiles")
    private var _excludeHiddenFiles: Boolean? = true

    @Expose
    @SerializedName("excludeSubdirs")
    var excludeSubdirs: Boolean = false

    @Expose
    @SerializedName("deleteEmptySubdirs")
    var deleteEmptySubdirs: Boolean = false

    @Expose
    @SerializedName("includeNamePatterns")
    var includeNamePatterns: String? = null

    @Expose
    @SerializedName("excludeNamePatterns")
    var excludeNamePatterns: String? = null

    /**
     * Stored flag only; the switch that takes effect is isOverridingSyncOptions, which also
     * requires SystemInfo to allow overriding.
     */
    @Expose
    @SerializedName("overrideSyncOptions")
    private var _overrideSyncOptions: Boolean = false

    /**
     * The JSON keys "uploadSizeLimit" and "downloadSizeLimit" hold the Wi‑Fi limits, while the
     * properties named uploadSizeLimit and downloadSizeLimit read the mobile ones; changing these
     * key names would leave stored pairs without their values.
     */
    @Expose
    @SerializedName("uploadSizeLimit")
    private var _uploadFileSizeLimitWifi: Long = 0

    @Expose
    @SerializedName("downloadSizeLimit")
    private var _downloadFileSizeLimitWifi: Long = 0

    /**
     * Null means the mobile limit follows the Wi‑Fi limit; hasDefaultSizeLimits,
     * setUseDefaultSizeLimitsOf and the mobile limit getters rely on that meaning.
     */
    @Expose
    @SerializedName("uploadSizeLimit3g")
    private var _uploadFileSizeLimit3g: Long? = null

    @Expose
    @SerializedName("downloadSizeLimit3g")
    private var _downloadFileSizeLimit3g: Long? = null

    /**
     * The underscore fields from here down to _autosyncMinBat are read only while overriding is in
     * effect; the isOverridingSyncOptions setter fills them from the global values each time
     * overriding goes from off to on.
     */
    @Expose
    @SerializedName("autosyncEnabled")
    private var _autosyncEnabled = true

    @Expose
    @SerializedName("instantUploadEnabled")
    private var _instantUploadEnabled = true

    @Expose
    @SerializedName("autosyncNetworkType")
    private var _autosyncNetworkType: Int = 0

    /**
     * Gson also accepts the older key "autosyncWifiWhitelist" when reading, but toJson2 and
     * saveFolderPairs write "autosyncWifiAllowlist".
     */
    @Expose
    @SerializedName(value = "autosyncWifiAllowlist", alternate = ["autosyncWifiWhitelist"])
    private var _autosyncWifiAllowlist: Array<String>? = null

    @Expose
    @SerializedName("autosync3gRoaming")
    private var _autosync3gRoaming: Boolean = false

    @Expose
    @SerializedName("autosyncChargingOnly")
    private var _autosyncChargingOnly: Boolean = false

    @Expose
    @SerializedName("autosyncMinBat")
    private var _autosyncMinBat = 50

    /**
     * disableUnavailablePairs and replaceRemoteAccountId clear this, and canUploadFile and
     * getEnabledPairsForAccount skip pairs where it is false.
     */
    @Expose
    @SerializedName("enabled")
    var isEnabled: Boolean = false

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("remotePermanentDelete")
    var remotePermanentDelete: Boolean = false

    /** The pair's name, as the edit screen's binding reads it. */
    fun getName2(): String? = name

    fun isExcludeSubdirs(): Boolean = excludeSubdirs

    fun isDeleteEmptySubdirs(): Boolean = deleteEmptySubdirs

    fun isRemotePermanentDelete(): Boolean = remotePermanentDelete

    var localAlias: String? = null

    var remoteAlias: String? = null

    /**
     * Captured once at construction; the hidden-file default and the three exclusion checks below
     * use this instance, while the size and instant-upload getters call SyncSettings.getInstance()
     * on each read.
     */
    private var settings: SyncSettings = SyncSettings.getInstance()

    /**
     * Local folder path ending with "/".
     */
    val localFolderWithSlash: String
        get() = if (localFolder.endsWith("/"))
            /**
             * Example: "/sdcard/DCIM" becomes "/sdcard/DCIM/", and a path already ending in "/" is
             * returned as it is; the trailing slash lets getRelativeLocalPath reject sibling
             * folders such as "/sdcard/DCIMX".
             */
            localFolder
        else
            "$localFolder/"

    /**
     * Not covered by per-pair overriding: this always reads the global
     * "PREF_AUTOSYNC_METERED_WIFI" preference, true when unset.
     */
    val isMeteredWifiAllowed: Boolean
        get() {
            val prefs = AppContext.defaultPreferences
            return prefs.getBoolean("PREF_AUTOSYNC_METERED_WIFI", true)
        }

    /**
     * True when neither mobile limit is stored, so both follow the Wi‑Fi limits in the getters
     * below.
     */
    val hasDefaultSizeLimits: Boolean
        get() = _uploadFileSizeLimit3g == null && _downloadFileSizeLimit3g == null

    /**
     * The getter returns the stored value or, when it is null, reads
     * SyncSettings.isUploadSkipHidden() and stores it through also, so later reads and saves keep
     * that value even if the global setting changes.
     */
    var isExcludeHiddenFiles: Boolean
        get() = this._excludeHiddenFiles ?: settings.isUploadSkipHidden().also { this._excludeHiddenFiles = it }
        set(value) { this._excludeHiddenFiles = value }

    /**
     * These three checks apply the global SyncSettings exclusions; the per-pair include and
     * exclude patterns are checked separately in isPathIncluded.
     */
    fun isExcludedDocFile(file: DocFile): Boolean {
        return settings.isExcludedPath(file.getAbsolutePath2())
    }

    fun isExcludedLocalPath(filePath: String): Boolean {
        return settings.isExcludedPath(filePath)
    }

    fun isExcludedByName(filePath: String): Boolean {
        return settings.isExcludedByPattern(filePath)
    }

    /**
     * The getter returns the global SyncSettings value unless overriding is in effect. The setter
     * always writes the private field, so a value set while not overriding is not returned, and it
     * is replaced by the global value when overriding is next turned on.
     */
    var uploadSizeLimitWifi: Long
        get() {
            return if (!this.isOverridingSyncOptions)
                SyncSettings.getInstance().getUploadMaxFileSize()
            else
                this._uploadFileSizeLimitWifi
        }
        set(size) {
            this._uploadFileSizeLimitWifi = size
        }

    /**
     * When overriding, a null stored mobile limit falls back to uploadSizeLimitWifi: a Wi‑Fi limit
     * of 100 MB with no mobile value stored gives 100 MB here too, and after setting 10 MB it
     * gives 10 MB.
     */
    var uploadSizeLimit: Long
        get() {
            return if (!this.isOverridingSyncOptions)
                SyncSettings.getInstance().getUploadMaxFileSize3g()
            else
                this._uploadFileSizeLimit3g ?: uploadSizeLimitWifi
        }
        set(size) {
            this._uploadFileSizeLimit3g = size
        }

    var downloadSizeLimitWifi: Long
        get() {
            return if (!this.isOverridingSyncOptions)
                SyncSettings.getInstance().getDownloadMaxFileSize()
            else
                this._downloadFileSizeLimitWifi
        }
        set(size) {
            this._downloadFileSizeLimitWifi = size
        }

    /**
     * Same fallback as uploadSizeLimit: with overriding on and no mobile download limit stored,
     * this returns downloadSizeLimitWifi.
     */
    var downloadSizeLimit: Long
        get() {
            return if (!this.isOverridingSyncOptions)
                SyncSettings.getInstance().getDownloadMaxFileSize3g()
            else
                _downloadFileSizeLimit3g ?: downloadSizeLimitWifi
        }
        set(value) {
            this._downloadFileSizeLimit3g = value
        }

    /**
     * The getter is false whenever SystemInfo disallows overriding, whatever the stored flag says,
     * so every overridable getter then returns global values even if the pair stored its own.
     */
    var isOverridingSyncOptions: Boolean
        get() {
            if (!SystemInfo.getInstance().canOverrideSyncOptions()) {
                return false
            }

            return _overrideSyncOptions
        }
        set(userDefined) {
            // The copy must happen while _overrideSyncOptions is still false, so each getter on
            // the right returns the global value; setting the flag first would copy the fields
            // onto themselves. Each change from off to on copies again, replacing values kept from
            // an earlier override period, and resets the mobile limits to null so they follow the
            // newly copied Wi‑Fi limits.
            if (!_overrideSyncOptions && userDefined) {
                // Overriding Sync Options is enabled for the first time.
                // Initialize new sync options with current values.
                _uploadFileSizeLimitWifi = uploadSizeLimitWifi
                _downloadFileSizeLimitWifi = downloadSizeLimitWifi
                _uploadFileSizeLimit3g = null
                _downloadFileSizeLimit3g = null

                _autosyncEnabled = this.isAutosyncEnabled
                _instantUploadEnabled = this.isInstantUploadEnabled
                _autosyncNetworkType = this.autosyncNetworkType
                _autosyncWifiAllowlist = this.autosyncWifiAllowlist
                _autosync3gRoaming = this.isAutosync3gRoaming
                _autosyncChargingOnly = this.isAutosyncChargingOnly
                _autosyncMinBat = this.autosyncMinBat
            }

            _overrideSyncOptions = userDefined
        }

    /**
     * canUploadFile requires this to be true in addition to isAutosyncEnabled.
     */
    var isInstantUploadEnabled: Boolean
        get() {
            return if (!this.isOverridingSyncOptions) {
                SyncSettings.getInstance().isInstantUploadEnabled()
            } else {
                _instantUploadEnabled
            }
        }
        set(enabled) {
            _instantUploadEnabled = enabled
        }

    /**
     * Outside overriding, the "PREF_AUTOSYNC_NETWORKS" string maps to a number: "any" gives 1, and
     * anything else, including the default "wifi", gives 0.
     */
    var autosyncNetworkType: Int
        get() {
            return if (!this.isOverridingSyncOptions) {
                val networks = AppContext.defaultPreferences.getString("PREF_AUTOSYNC_NETWORKS", "wifi")
                if ("any" == networks)
                    1
                else
                    0
            } else {
                _autosyncNetworkType
            }
        }
        set(autosyncNetworkType) {
            _autosyncNetworkType = autosyncNetworkType
        }

    /**
     * When overriding, a null stored allowlist reads as an empty array, so callers never get null
     * from this property.
     */
    var autosyncWifiAllowlist: Array<String>
        get() {
            return if (!this.isOverridingSyncOptions) {
                SyncSettings.getInstance().getWifiAllowlist()
            } else {
                _autosyncWifiAllowlist ?: arrayOf()
            }
        }
        set(ssids) {
            _autosyncWifiAllowlist = ssids
        }

    var isAutosync3gRoaming: Boolean
        get() {
            return if (!this.isOverridingSyncOptions) {
                AppContext.defaultPreferences.getBoolean("PREF_AUTOSYNC_ROAMING_3G", false)
            } else {
                _autosync3gRoaming
            }
        }
        set(autosyncAllRoaming) {
            _autosync3gRoaming = autosyncAllRoaming
        }

    /**
     * Not covered by per-pair overriding: this always reads the global "PREF_AUTOSYNC_SLOW_2G"
     * preference, true when unset.
     */
    val isSlow2gAllowed: Boolean
        get() {
            val prefs = AppContext.defaultPreferences
            return prefs.getBoolean("PREF_AUTOSYNC_SLOW_2G", true)
        }

    var isAutosyncChargingOnly: Boolean
        get() {
            return if (!this.isOverridingSyncOptions) {
                val prefs = AppContext.defaultPreferences
                prefs.getBoolean("PREF_AUTOSYNC_CHARGING_ONLY", false)
            } else {
                _autosyncChargingOnly
            }
        }
        set(chargingOnly) {
            _autosyncChargingOnly = chargingOnly
        }

    /**
     * The global minimum is stored as a Long preference (default 50) and narrowed with toInt; the
     * per-pair value is an Int that also defaults to 50.
     */
    var autosyncMinBat: Int
        get() {
            return if (!this.isOverridingSyncOptions) {
                val prefs = AppContext.defaultPreferences
                prefs.getLong("PREF_AUTOSYNC_BATTERY_MIN", 50L).toInt()
            } else {
                _autosyncMinBat
            }
        }
        set(autosyncMinBat) {
            _autosyncMinBat = autosyncMinBat
        }

    /**
     * The global switch comes from SyncConditions.isAutosyncEnabled rather than from SyncSettings.
     */
    var isAutosyncEnabled: Boolean
        get() {
            return if (!this.isOverridingSyncOptions) {
                SyncConditions.isAutosyncEnabled
            } else {
                _autosyncEnabled
            }
        }
        set(autosyncEnabled) {
            _autosyncEnabled = autosyncEnabled
        }

    val syncMethodLabel: String
        get() {
            return SyncMethod.getLabel(AppContext.getContext(), syncMethod)
        }

    /**
     * Example: "/Photos" becomes "/Photos/"; getRelativeRemotePath and getRemotePathForLocal build
     * on this form.
     */
    val remoteFolderWithSlash: String
        get() {
            return if (remoteFolder.endsWith("/"))
                remoteFolder
            else
                "$remoteFolder/"
        }

    /**
     * Returns "" for a blank remote folder. If the account resolves, the path goes through the
     * connection's getDisplayPath, and with more than one account the account title is put in
     * front on its own line. If the account is not found, the raw remoteFolder is shown.
     */
    val remoteFolderDisplay: String
        get() {
            if (remoteFolder.isBlank()) return ""

            val r = StringBuilder()
            var remoteFolder = this.remoteFolder
            if (RemoteAccount.countAccounts() > 0) {
                val remoteAccount = RemoteAccount.findAccount(remoteAccountId)
                if (remoteAccount != null) {
                    if (RemoteAccount.countAccounts() > 1) {
                        r.append(remoteAccount.getTitle()).append("\n")
                    }

                    remoteFolder = remoteAccount.getConnection().getDisplayPath(remoteFolder)
                }
            }

            r.append(remoteFolder)

            return r.toString()
        }

    /**
     * Resolves by id on every call and returns null when no account has this id, which is how
     * getActivePairs filters pairs.
     */
    fun getRemoteAccount(): RemoteAccount? {
        return RemoteAccount.findAccount(remoteAccountId)
    }

    /**
     * Each read calls SyncItemDb.open(this) again.
     */
    val syncItemDb: SyncItemDb
        get() = SyncItemDb.open(this)

    fun toJson2(): String {
        val gson = GsonBuilder().registerTypeHierarchyAdapter(SyncMethod::class.java, SyncMethod.SyncMethodTypeAdapter()).excludeFieldsWithoutExposeAnnotation().create()
        return gson.toJson(this)
    }

    /**
     * Appends the local relative path to remoteFolderWithSlash: localFolder "/sdcard/DCIM",
     * remoteFolder "/Photos" and file "/sdcard/DCIM/Cam/a.jpg" give "/Photos/Cam/a.jpg". The
     * SyncItemDb record for the same local parent and name is only a cross-check; a difference
     * beyond letter case is logged and sent to Crashlytics as a non-fatal exception, and the
     * computed path is returned either way.
     */
    fun getRemotePathForLocal(filePath: String, syncItemDb: SyncItemDb): String {
        val relativePath = getRelativeLocalPath(filePath)

        val remotePath = remoteFolderWithSlash + relativePath
        val filePathName  = File(filePath)
        val filePathParent = filePathName.parent ?: ""
        val filePathFilename = filePathName.name
        val item = syncItemDb.findByLocal(filePathParent, filePathFilename)
        if (item != null) {
            val itemRemotePath = File(item.remoteParent, item.remoteName ?: "").path
            if (itemRemotePath != remotePath) {
                if (StringUtils.normalizeLowerCase(itemRemotePath) != StringUtils.normalizeLowerCase(remotePath)) {
                    val msg = "Remote path mismatch: computed:'$remotePath', db:'$itemRemotePath'; localPath:'$filePath'"
                    L.error(msg)
                    Firebase.crashlytics.recordException(IllegalStateException(msg))
                }
            }
        }
        return remotePath
    }

    /**
     * Mirror of getRemotePathForLocal: the remote relative path is appended to
     * localFolderWithSlash and checked against the db record found by remote parent and name, with
     * mismatches reported but not applied.
     */
    fun getLocalPathForRemote(filePath: String, syncItemDb: SyncItemDb): String {
        val relativePath = getRelativeRemotePath(filePath)

        // turn relative path into local path
        val localPath: String = localFolderWithSlash + relativePath
        val filePathName  = File(filePath)
        val filePathParent = filePathName.parent ?: ""
        val filePathFilename = filePathName.name
        val item = syncItemDb.findByRemote(filePathParent, filePathFilename)
        if (item != null) {
            val itemLocalPath = File(item.localParent, item.localName ?: "").path
            if (itemLocalPath != localPath) {
                if (StringUtils.normalizeLowerCase(itemLocalPath) != StringUtils.normalizeLowerCase(localPath)) {
                    val msg = "Local path mismatch: computed:'$localPath', db:'$itemLocalPath'; remotePath:'$filePath'"
                    L.error(msg)
                    Firebase.crashlytics.recordException(IllegalStateException(msg))
                }
            }
        }
        return localPath
    }

    /**
     * The prefix test compares default-locale lowercase copies, but the result is cut from the
     * original string, so its case is kept. With localFolder "/sdcard/DCIM":
     * "/sdcard/dcim/Cam/x.jpg" gives "Cam/x.jpg", both "/sdcard/DCIM" and "/sdcard/DCIM/" give "",
     * and "/sdcard/DCIMX/a" gives null. Null means the path lies outside this pair.
     */
    fun getRelativeLocalPath(str: String): String? {
        var filePath = str
        filePath = filePath.lowercase(Locale.getDefault())
        val localFolderWithSlash = localFolderWithSlash
        val localFolderWithSlashForCompare = localFolderWithSlash.lowercase(Locale.getDefault())

        var relativePath: String? = null
        if (localFolderWithSlashForCompare == "$filePath/") {
            relativePath = ""
        } else if (filePath.startsWith(localFolderWithSlashForCompare)) {
            relativePath = str.substring(localFolderWithSlash.length)
        }
        return relativePath
    }

    /**
     * Same rules against remoteFolderWithSlash: with remoteFolder "/Photos", "/photos/a.jpg" gives
     * "a.jpg", "/Photos" gives "", and a path outside the folder gives null.
     */
    fun getRelativeRemotePath(filePath: String): String? {
        val relativeFilePath = filePath.lowercase(Locale.getDefault())

        val remoteFolder: String = remoteFolderWithSlash
        val remoteFolderWithSlashForCompare = remoteFolder.lowercase(Locale.getDefault())

        var relativePath: String? = null
        if (remoteFolderWithSlashForCompare == "$relativeFilePath/") {
            relativePath = ""
        } else if (relativeFilePath.startsWith(remoteFolderWithSlashForCompare)) {
            relativePath = filePath.substring(remoteFolder.length)
        }
        return relativePath
    }

    /**
     * Checks in order: the file is inside the local folder, is not excluded by the global
     * SyncSettings path or name rules, sits directly in localFolder when excludeSubdirs is set,
     * and, for files, is readable and within the size limits. Per-pair patterns and hidden names
     * are checked in isFileIncluded, and canUploadFile calls both.
     */
    fun isFileSyncable(file: DocFile): Boolean {
        val relativePath = getRelativeLocalPath(file.getPath2()) ?: return false
        if (this.isExcludedDocFile(file)) return false

        if (this.isExcludedByName(file.getPath2())) {
            L.debug("Local file/folder {} matches exclude pattern, skip", file.getPath2())
            return false
        }

        // With excludeSubdirs set, anything whose parent is not localFolder (compared ignoring
        // case) is rejected, including subfolders themselves and everything inside them.
        if (excludeSubdirs && !localFolder.equals(file.getParent2(), true)) return false

        if (file.isFile()) {
            val sizeLimit = this.uploadSizeLimitWifi
            val sizeLimit3g = this.uploadSizeLimit
            val length = file.getLength()

            // exclude files that cannot be read or are too large
            if (!file.canRead2())
                return false

            // A limit of 0 or less means no limit, and a file is dropped only when it exceeds both
            // limits. With 50 MB on Wi‑Fi and 10 MB on mobile, a 30 MB file passes and a 60 MB
            // file fails; with a mobile limit of 0, no size fails. Directories skip this block.
            if (sizeLimit > 0 && length > sizeLimit) {
                // skip if both the Wifi and the mobile size limits are exceeded
                if (sizeLimit3g > 0 && length > sizeLimit3g)
                    return false
            }

        }

        return true
    }

    fun isFileIncluded(file: DocFile): Boolean {
        return isPathIncluded(file.getAbsolutePath2())
    }

    /**
     * A path outside the pair is not "included", so it counts as excluded here and in
     * isFileExcluded.
     */
    fun isLocalPathExcluded(localPath: String): Boolean {
        return !this.isPathIncluded(localPath)
    }

    fun isFileExcluded(file: DocFile): Boolean {
        return !this.isFileIncluded(file)
    }

    /**
     * Patterns see the relative path with a leading "/", such as "/Cam/x.jpg", not the absolute
     * path. The order is the hidden-name check, then the include patterns (only when any are set),
     * then the exclude patterns; a path outside the pair returns false.
     */
    private fun isPathIncluded(localPath: String): Boolean {
        val relativePath = getRelativeLocalPath(localPath) ?: return false
        val relativePathWithSlash = "/$relativePath"

        if (isExcludeHiddenFiles && matchesPattern(".*", relativePathWithSlash)) return false

        if (!TextUtils.isEmpty(includeNamePatterns)) {
            // Include pattern exists, check if matches
            if (!matchesPattern(includeNamePatterns, relativePathWithSlash)) {
                return false
            }
        }

        // Exclude if matches exclude pattern
        return !matchesPattern(excludeNamePatterns, relativePathWithSlash)
    }

    /**
     * Checks only the per-pair exclude patterns, ignoring include patterns and hidden names; a
     * file outside the pair returns false, meaning not excluded.
     */
    fun matchesExcludePattern(file: DocFile): Boolean {
        val relativePath = getRelativeLocalPath(file.getPath2()) ?: return false

        val relativePathWithSlash = "/$relativePath"

        return matchesPattern(excludeNamePatterns, relativePathWithSlash)
    }

    /**
     * True clears both mobile limits so they follow Wi‑Fi. False copies the current Wi‑Fi limits
     * into any mobile limit that is still null and leaves stored ones alone: with 100 MB upload on
     * Wi‑Fi, no mobile upload limit and a 5 MB mobile download limit, the mobile upload becomes
     * 100 MB and the mobile download stays 5 MB.
     */
    fun setUseDefaultSizeLimitsOf(value: Boolean) {
        val uploadSizeLimit3g = _uploadFileSizeLimit3g
        val downloadSizeLimit3g = _downloadFileSizeLimit3g

        if (value) {
            this._uploadFileSizeLimit3g = null
            this._downloadFileSizeLimit3g = null
        } else {
            if (uploadSizeLimit3g == null)
                this._uploadFileSizeLimit3g = uploadSizeLimitWifi

            if (downloadSizeLimit3g == null)
                this._downloadFileSizeLimit3g = downloadSizeLimitWifi
        }
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as FolderPair

        if (id != that.id) return false
        if (waitBeforeDelete != that.waitBeforeDelete) return false
        if (excludeSubdirs != that.excludeSubdirs) return false
        if (deleteEmptySubdirs != that.deleteEmptySubdirs) return false
        if (_overrideSyncOptions != that._overrideSyncOptions) return false
        if (_uploadFileSizeLimitWifi != that._uploadFileSizeLimitWifi) return false
        if (_downloadFileSizeLimitWifi != that._downloadFileSizeLimitWifi) return false
        if (_autosyncEnabled != that._autosyncEnabled) return false
        if (_autosyncNetworkType != that._autosyncNetworkType) return false
        if (_autosync3gRoaming != that._autosync3gRoaming) return false
        if (_autosyncChargingOnly != that._autosyncChargingOnly) return false
        if (_autosyncMinBat != that._autosyncMinBat) return false
        if (isEnabled != that.isEnabled) return false
        if (if (localFolder.isNotEmpty()) localFolder != that.localFolder else that.localFolder.isNotEmpty()) return false
        if (if (remoteAccountType != null) remoteAccountType != that.remoteAccountType else that.remoteAccountType != null) return false
        if (if (remoteAccountId != null) remoteAccountId != that.remoteAccountId else that.remoteAccountId != null) return false
        if (if (remoteFolder.isNotEmpty()) remoteFolder != that.remoteFolder else that.remoteFolder.isNotEmpty()) return false
        if (syncMethod != that.syncMethod) return false
        if (_excludeHiddenFiles != that._excludeHiddenFiles) return false
        if (if (includeNamePatterns != null) includeNamePatterns != that.includeNamePatterns else that.includeNamePatterns != null) return false
        if (if (excludeNamePatterns != null) excludeNamePatterns != that.excludeNamePatterns else that.excludeNamePatterns != null) return false
        if (if (_uploadFileSizeLimit3g != null) _uploadFileSizeLimit3g != that._uploadFileSizeLimit3g else that._uploadFileSizeLimit3g != null)
            return false
        // The final check is written the other way round: it returns true when both mobile
        // download limits are null or equal.
        return if (_downloadFileSizeLimit3g != null) _downloadFileSizeLimit3g == that._downloadFileSizeLimit3g else that._downloadFileSizeLimit3g == null
    }

    override fun hashCode(): Int {
        // Folds each Long into an Int by XOR-ing its upper and lower 32 bits: id 0x1_0000_0002
        // gives 0x1_0000_0003, whose low half is 3. Booleans add 1 or 0 and null fields add 0.
        var result = (id xor id.ushr(32)).toInt()
        result = 31 * result + if (localFolder.isNotEmpty()) localFolder.hashCode() else 0
        result = 31 * result + if (remoteAccountType != null) remoteAccountType.hashCode() else 0
        result = 31 * result + if (remoteAccountId != null) remoteAccountId.hashCode() else 0
        result = 31 * result + if (remoteFolder.isNotEmpty()) remoteFolder.hashCode() else 0
        result = 31 * result + syncMethod.hashCode()
        result = 31 * result + (waitBeforeDelete xor waitBeforeDelete.ushr(32)).toInt()
        result = 31 * result + if (_excludeHiddenFiles != null) _excludeHiddenFiles.hashCode() else 0
        result = 31 * result + if (excludeSubdirs) 1 else 0
        result = 31 * result + if (deleteEmptySubdirs) 1 else 0
        result = 31 * result + if (includeNamePatterns != null) includeNamePatterns.hashCode() else 0
        result = 31 * result + if (excludeNamePatterns != null) excludeNamePatterns.hashCode() else 0
        result = 31 * result + if (_overrideSyncOptions) 1 else 0
        result = 31 * result + (_uploadFileSizeLimitWifi xor _uploadFileSizeLimitWifi.ushr(32)).toInt()
        result = 31 * result + (_downloadFileSizeLimitWifi xor _downloadFileSizeLimitWifi.ushr(32)).toInt()
        result = 31 * result + if (_uploadFileSizeLimit3g != null) _uploadFileSizeLimit3g.hashCode() else 0
        result = 31 * result + if (_downloadFileSizeLimit3g != null) _downloadFileSizeLimit3g.hashCode() else 0
        result = 31 * result + if (_autosyncEnabled) 1 else 0
        result = 31 * result + _autosyncNetworkType
        result = 31 * result + if (_autosync3gRoaming) 1 else 0
        result = 31 * result + if (_autosyncChargingOnly) 1 else 0
        result = 31 * result + _autosyncMinBat
        result = 31 * result + if (isEnabled) 1 else 0
        return result
    }

    /**
     * Prints the stored fields, not the values the getters return; "uploadSizeLimit" here is the
     * Wi‑Fi field, and a mobile limit that is not stored prints as "null".
     */
    override fun toString(): String {
        return "FolderPair{" +
                "id=" + id +
                ", localFolder='" + localFolder + '\''.toString() +
                ", remoteAccountType='" + remoteAccountType + '\''.toString() +
                ", remoteAccountId='" + remoteAccountId + '\''.toString() +
                ", remoteFolder='" + remoteFolder + '\''.toString() +
                ", syncMethod=" + syncMethod +
                ", waitBeforeDelete=" + waitBeforeDelete +
                ", excludeHiddenFiles=" + _excludeHiddenFiles +
                ", excludeSubdirs=" + excludeSubdirs +
                ", deleteEmptySubdirs=" + deleteEmptySubdirs +
                ", includeNamePatterns='" + includeNamePatterns + '\''.toString() +
                ", excludeNamePatterns='" + excludeNamePatterns + '\''.toString() +
                ", overrideSyncOptions=" + _overrideSyncOptions +
                ", uploadSizeLimit=" + _uploadFileSizeLimitWifi +
                ", downloadSizeLimit=" + _downloadFileSizeLimitWifi +
                ", uploadSizeLimit3g=" + _uploadFileSizeLimit3g +
                ", downloadSizeLimit3g=" + _downloadFileSizeLimit3g +
                ", autosyncEnabled=" + _autosyncEnabled +
                ", autosyncNetworkType=" + _autosyncNetworkType +
                ", autosync3gRoaming=" + _autosync3gRoaming +
                ", autosyncChargingOnly=" + _autosyncChargingOnly +
                ", autosyncMinBat=" + _autosyncMinBat +
                ", enabled=" + isEnabled +
                '}'.toString()
    }

    companion object {
        /**
         * Shared id source for all instances in the process: seeded once by init and raised by
         * loadFolderPairs to the highest stored id.
         */
        private var idCounter: Long = 0

        /**
         * The seed is the absolute difference between the current epoch seconds and 1000000000, so
         * in a new process the ids start above a value that grows with wall-clock time.
         */
        init {
            // Time-based seed for new sync pair ids
            idCounter = abs((System.currentTimeMillis() / 1000) - 1000000000)
        }

        private fun matchesPattern(patterns: String?, pathWithSlash: String): Boolean {
            if (TextUtils.isEmpty(patterns)) return false

            for (pattern in patterns!!.split("\n")) {
                val trimmedPattern = pattern.trim { it <= ' ' }
                if (TextUtils.isEmpty(trimmedPattern)) continue

                val normPattern = if (!trimmedPattern.startsWith("/"))
                    "**/$trimmedPattern"
                else
                    trimmedPattern

                // Test matching for all parents of the path. If the path is "/sdcard/DCIM/AdobeStock/temp1.pdf",
                // we must test if "/sdcard/DCIM/AdobeStock/**/temp*.*" matches any of the following paths:
                // "/sdcard/DCIM/AdobeStock/temp1.pdf",
                // "/sdcard/DCIM/AdobeStock/",
                // "/sdcard/DCIM/",
                // "/sdcard/", - this most likely won't match.

                var path: File? = File(pathWithSlash)
                // Tests the path and then each parent, stopping before the root "/": "/a/b/c.txt"
                // tests "/a/b/c.txt", "/a/b" and "/a". A path of just "/", the pair's folder
                // itself, is never tested and so never matches.
                while (path != null && "/" != path.path) {
                    if (GlobMatcher.matches(normPattern, path.path)) {
                        return true
                    }
                    path = path.parentFile
                }

            }

            return false
        }

        /**
         * Parses PREF_SYNC_FOLDERS into fresh objects on every call, so a caller that changes a
         * returned pair must pass the list to saveFolderPairs. The result is a fixed-size
         * Arrays.asList view, so adding or removing elements throws UnsupportedOperationException.
         */
        private fun loadFolderPairs(): List<FolderPair> {
            val prefs = AppContext.defaultPreferences
            val folderPairsJson = prefs.getString("PREF_SYNC_FOLDERS", null)

            // When the key is missing, legacy pairs are migrated or an empty list is used, and the
            // result is saved at once so later calls take the JSON path; that save also runs
            // saveFolderPairs's sync cancel and rescheduling.
            if (folderPairsJson == null) {
                // check if there are legacy sync pairs
                // If so, migrate
                // if not, this is a new setup, store empty settings array

                var folderPairs: List<FolderPair>? = null

                // check for legacy folder pairs
                folderPairs = loadLegacyFolderPairs()

                if (folderPairs == null) {
                    // legacy pairs were not found
                    folderPairs = emptyList()
                }

                // create or update PREF_SYNC_FOLDERS
                saveFolderPairs(folderPairs)

                return folderPairs
            }

            // createFromType builds each instance, so a missing "excludeHiddenFiles" stays null
            // and picks up the global default in the loop below.
            val gson = GsonBuilder()
                .registerTypeAdapter(FolderPair::class.java,
                    InstanceCreator<FolderPair> { type -> createFromType(type) })
                .registerTypeHierarchyAdapter(SyncMethod::class.java,
                    SyncMethod.SyncMethodTypeAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .create()

            val folderPairs = gson.fromJson(folderPairsJson, Array<FolderPair>::class.java)
            for (fp in folderPairs) {
                // Keeps the counter at least as high as the highest loaded id, so pairs created
                // later get larger ids than any stored one.
                if (fp.id > idCounter) {
                    idCounter = fp.id
                }

                // make sure all default settings are set
                fp.isExcludeHiddenFiles = fp.isExcludeHiddenFiles

                RemoteSpace.migrateTeamDrivePath(fp)
            }

            return Arrays.asList(*folderPairs)
        }

        /**
         * Reads the older PREF_SYNC_PAIRS key. The key is removed before the account check, so
         * migration is tried only once; with zero or several accounts the legacy pairs are dropped
         * and null is returned. Legacy instances keep the constructor's true for a missing
         * excludeHiddenFiles instead of the global default.
         */
        private fun loadLegacyFolderPairs(): List<FolderPair>? {
            var folderPairs: List<FolderPair>? = null

            // check for legacy folder pairs
            val prefs = AppContext.defaultPreferences
            val folderPairsJson = prefs.getString("PREF_SYNC_PAIRS", null)

            if (folderPairsJson == null)
                return null

            prefs.edit().remove("PREF_SYNC_PAIRS").apply()

            if (RemoteAccount.countAccounts() != 1) {
                return null
            }

            val gson = GsonBuilder()
                .registerTypeAdapter(FolderPair::class.java,
                    InstanceCreator<FolderPair> { type -> createLegacyInstance(type) })
                .registerTypeHierarchyAdapter(SyncMethod::class.java,
                    SyncMethod.SyncMethodTypeAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .create()

            folderPairs = Arrays.asList(*gson.fromJson(folderPairsJson, Array<FolderPair>::class.java))

            // set account id for all FolderPairs
            if (RemoteAccount.countAccounts() > 0) {
                // With exactly one account, every legacy pair is bound to that account's id.
                val remoteAccount = RemoteAccount.getFirstAccount()!!
                for (fp in folderPairs) {
                    fp.remoteAccountId = remoteAccount.getAccountId()

                    // make sure all default settings are set
                    fp.isExcludeHiddenFiles = fp.isExcludeHiddenFiles
                }
            }

            return folderPairs
        }

        /**
         * Checks only enabled pairs whose account resolves; pairs with no matching account are
         * left as they are. Saving only on change avoids the sync cancel and rescheduling in
         * saveFolderPairs.
         */
        fun disableUnavailablePairs() {
            var modified = false
            val sysInfo = SystemInfo.getInstance()
            val folderPairs = loadFolderPairs()

            for (fp in folderPairs) {
                if (!fp.isEnabled) continue

                // disable the pair if its account type is not available
                val remoteAccount = fp.getRemoteAccount()
                if (remoteAccount != null && !sysInfo.isAccountTypeSupported(remoteAccount.getProviderName())) {
                    // Disable pair
                    fp.isEnabled = false
                    modified = true
                }
            }

            if (modified) {
                saveFolderPairs(folderPairs)
            }
        }

        /**
         * Replaces the remote account id [oldAccountId] with [newAccountId] in all sync pairs
         * and disables the affected pairs.
         */
        fun replaceRemoteAccountId(oldAccountId: String?, newAccountId: String?) {
            // Null ids or equal ids do nothing. Otherwise every pair with the old id gets the new
            // id and is disabled, including pairs whose account no longer resolves, because this
            // reads loadFolderPairs directly; then the whole list is copied into an ArrayList and
            // saved.
            if (oldAccountId == null || newAccountId == null || oldAccountId == newAccountId)
                return

            var modified = false
            val pairs = ArrayList<FolderPair>()
            for (pair in loadFolderPairs()) {
                if (oldAccountId == pair.remoteAccountId) {
                    pair.remoteAccountId = newAccountId
                    pair.isEnabled = false
                    modified = true
                }
                pairs.add(pair)
            }

            if (modified) {
                saveFolderPairs(pairs)
            }
        }

        /**
         * Null or empty input gives null. The Gson setup matches loadFolderPairs, but this does
         * not raise idCounter, fill in the hidden-file default or call migrateTeamDrivePath.
         */
        fun fromJson(json: String?): FolderPair? {
            if (json == null || json.isEmpty())
                return null

            val gson = GsonBuilder()
                .registerTypeAdapter(FolderPair::class.java,
                    InstanceCreator<FolderPair> { type -> createFromType(type) })
                .registerTypeHierarchyAdapter(SyncMethod::class.java,
                    SyncMethod.SyncMethodTypeAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .create()

            return gson.fromJson(json, FolderPair::class.java)
        }

        /**
         * Like getPairsForAccount but also requires isEnabled; TextUtils.equals treats two nulls
         * as equal.
         */
        fun getEnabledPairsForAccount(accountId: String?): List<FolderPair> {
            val result = ArrayList<FolderPair>()
            val pairs = getActivePairs()

            for (fp in pairs) {
                if (fp.isEnabled && TextUtils.equals(fp.remoteAccountId, accountId)) {
                    result.add(fp)
                }
            }
            return result
        }

        /**
         * JVM static alias of getActivePairs for Java callers.
         */
        @JvmStatic
        fun getAll(): List<FolderPair> = getActivePairs()

        /**
         * Returns only pairs whose remoteAccountId resolves through RemoteAccount.findAccount, so
         * pairs of removed accounts drop out of this list but stay in storage.
         */
        fun getActivePairs(): List<FolderPair> {
            val result = ArrayList<FolderPair>()

            for (fp in loadFolderPairs()) {
                if (fp.getRemoteAccount() != null)
                    result.add(fp)
            }
            return result
        }

        fun getPairsForAccount(accountId: String?): List<FolderPair> {
            val result = ArrayList<FolderPair>()
            for (fp in getActivePairs()) {
                if (TextUtils.equals(fp.remoteAccountId, accountId)) {
                    result.add(fp)
                }
            }
            return result
        }

        /**
         * A running sync is cancelled and its state saved before the new list is written. The JSON
         * is stored with apply, which updates the in-memory preferences at once and writes to disk
         * in the background; SyncScheduler is then asked to re-check monitoring and schedules.
         */
        fun saveFolderPairs(pairs: List<FolderPair>) {
            val syncState = SyncState.getInstance()
            if (syncState.isSyncing()) {
                syncState.cancelSync()
                syncState.save()
            }

            val gson = GsonBuilder()
                .registerTypeHierarchyAdapter(SyncMethod::class.java,
                    SyncMethod.SyncMethodTypeAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .create()
            val json = gson.toJson(pairs)
            val prefs = AppContext.defaultPreferences
            prefs.edit().putString("PREF_SYNC_FOLDERS", json).apply()

            SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
        }

        /**
         * True if some active pair would upload the file right away: the pair is enabled, autosync
         * and instant upload are on, its sync method can upload, the file lies inside its local
         * folder, and the file passes isFileSyncable and isFileIncluded. The first such pair
         * decides, and with no pairs the answer is false.
         */
        fun canUploadFile(file: DocFile): Boolean {
            for (fp in getActivePairs()) {
                if (!fp.isEnabled) continue
                if (!fp.isAutosyncEnabled) continue
                if (!fp.isInstantUploadEnabled) continue
                if (!fp.syncMethod.canUpload()) continue

                if (fp.getRelativeLocalPath(file.getPath2()) == null) continue
                if (!fp.isFileSyncable(file)) continue
                if (!fp.isFileIncluded(file)) continue

                return true
            }

            return false
        }

        /**
         * The type argument is unused; the null reset lets a JSON without "excludeHiddenFiles"
         * leave the field null for the getter's fallback.
         */
        private fun createFromType(type: Type): FolderPair {
            val fp = FolderPair(null)
            // a missing stored value falls back to the global setting
            fp._excludeHiddenFiles = null
            return fp
        }

        /**
         * Keeps the constructor's true for excludeHiddenFiles, unlike createFromType.
         */
        private fun createLegacyInstance(type: Type): FolderPair {
            return FolderPair(null)
        }
    }

}

/*
 * Answers entitlement queries from BillingHelper state and from a string kept in default
 * preferences. The preference key and the regex are both produced by Base32.decode when the object
 * is initialised. isLicensed accepts either the pro flag or a stored value that fully matches the
 * regex. isStoredMarkerValid accepts ultimate status, or a matching value that also has fixed
 * bytes at three positions. The init block sets SyncItemDb.folderMarkerName, so that happens only
 * on first access to this object.
 */
package com.cylenex.autosync.iab

import com.cylenex.autosync.sync.SyncItemDb
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.Base32

object VersionChecker {
    init {
        SyncItemDb.folderMarkerName = "E3"
        SyncItemDb.folderMarkerName += "LX"
    }

    private val tokenPattern = String(
        Base32.decode(
            String(byteArrayOf(108, 114, 106, 120, 119, 110, 100, 53, 110, 53, 111, 102, 103, 54, 122, 116, 112, 117))
        )
    )
    private val prefKey = String(
        Base32.decode(
            String(
                byteArrayOf(
                    107, 98, 106, 101, 107, 114, 115, 55, 107, 118, 104, 101, 121, 116,
                    50, 100, 106, 110, 112, 117, 103, 116, 50, 101, 105, 117
                )
            )
        )
    )

    fun isPremium(): Boolean = BillingHelper.instance.hasNoAds()
    fun isLicensed(): Boolean {
        return BillingHelper.instance.isPro() ||
            AppContext.getDefaultPreferences().getString(prefKey, null)
                ?.matches(tokenPattern.toRegex()) == true
    }

    fun isStoredMarkerValid(): Boolean {
        if (BillingHelper.instance.isUltimate()) return true
        val value = AppContext.getDefaultPreferences().getString(prefKey, null) ?: return false
        if (!value.matches(tokenPattern.toRegex())) return false
        // the stored value must also carry fixed bytes at these positions
        val bytes = value.toByteArray()
        // toByteArray uses UTF-8, and a value shorter than eight bytes would make these index
        // reads throw.
        return bytes[0] == 109.toByte()
            && bytes[1] == 97.toByte()
            && bytes[7] == 117.toByte()
    }
}

/*
 * Shows at most one licensing notice per call and returns whether it showed one. A first pass
 * looks for an unlicensed account type whose trial-expired notice has never been shown, records
 * the time in preferences and shows an upgrade dialog. Only if none is found does a second pass
 * look for a blocked account type with a positive limit whose warning has not been shown. The
 * stored timestamps make each notice appear once per account type.
 */
package com.cylenex.autosync.dialog

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cylenex.autosync.R
import com.cylenex.autosync.app.Brand
import com.cylenex.autosync.iab.BillingHelper
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.util.AppContext
import com.squareup.phrase.Phrase
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.autosync.util.Utils

object FreeTrialWarning {
    fun showWarning(activity: Activity): Boolean {
        val preferences = AppContext.getDefaultPreferences()
        val iabSku = SystemInfo.getInstance()
        var result = false
        val now = System.currentTimeMillis()

        var accounts = RemoteAccount.getAllAccounts()
        for (account in accounts) {
            var accountType = account.getProviderName()
            // SFTP shares the FTP license and preference keys; for example, an SFTP account checks
            // FreeTrialExpired_FTP and is shown as FTP/SFTP.
            if (accountType == "SFTP") accountType = "FTP"

            if (iabSku.hasLicense(accountType)) continue

            val key = "FreeTrialExpired_$accountType"
            var time = preferences.getLong(key, -1)
            // A stored positive time means this notice was already shown; the default -1 means
            // never.
            if (time > 0) continue

            result = true
            // Saved before the dialog appears, so the notice is not repeated even if the dialog is
            // dismissed.
            preferences.edit().putLong(key, now).apply()

            val cloudName = when (accountType) {
                "Nextcloud" -> "ownCloud/Nextcloud"
                "FTP" -> "FTP/SFTP"
                else -> accountType
            }

            val msg = iabSku.getFreeTrialExpiredMessage(cloudName)
            MaterialAlertDialogBuilder(activity)
                .setMessage(msg)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_upgrade) { _, _ -> BillingHelper.instance.onActivityAttached(activity) }
                .show()
            return result // only one message
        }

        accounts = RemoteAccount.getAllAccounts()
        for (account in accounts) {
            var accountType = account.getProviderName()
            if (accountType == "SFTP") accountType = "FTP"

            if (!BillingHelper.instance.isAccountBlocked(accountType)) continue

            val accountMax = BillingHelper.instance.getAccountLimit(accountType)
            val key = "FreeTrialWarn_$accountType"
            var time = preferences.getLong(key, -1)
            // A type whose limit is zero or less never gets this warning.
            if ((accountMax > 0) && (time <= 0)) {
                result = true

                preferences.edit().putLong(key, now).apply()

                val cloudName = when (accountType) {
                    "Nextcloud" -> "ownCloud/Nextcloud"
                    "FTP" -> "FTP/SFTP"
                    else -> accountType
                }

                // The limit selects the plural form and fills in the count; Phrase then fills the
                // cloud_name and email placeholders.
                var msg = activity.getResources().getQuantityString(
                    R.plurals.message_free_trial_warning, accountMax, accountMax
                )
                msg = Phrase.from(msg)
                    .put("cloud_name", cloudName)
                    .put("email", Brand.buttonText1)
                    .format()
                    .toString()
                Utils.showMessage(activity, msg)
                break // only one message
            }
        }

        return result
    }
}

/*
 * Handles commands that other apps send as broadcasts: it checks the Automation entitlement, the
 * automation setting and a shared secret, then toggles autosync, enables or disables folder pairs,
 * or starts a manual sync. Folder pairs are picked by comma-separated glob patterns matched
 * against their names. The matched pairs are the same objects as in the list loaded by
 * FolderPair.getAll, so they are changed in place and the whole list is saved, which writes the
 * other pairs back unchanged. Every autosync or enable change ends with a rescheduling call to
 * SyncScheduler.
 */
package com.cylenex.autosync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cylenex.autosync.app.SyncApp
import com.cylenex.autosync.app.SyncService
import app.auth.ui.PurchaseCatalog
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.SyncConditions
import com.cylenex.autosync.sync.SyncMode
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.GlobMatcher
import com.cylenex.logging.L

/**
 * Executes commands that external apps send as broadcasts.
 *
 * The intent action is one of syncNow, enableAutosync, disableAutosync, enableFolderPair and disableFolderPair.
 * The "secret" extra must match the secret in the settings. The optional "folderPairs" (or "folderPair") extra is a
 * comma-separated list of patterns that select folder pairs; without it, syncNow syncs all folder pairs and
 * enableAutosync/disableAutosync switch autosync globally.
 */
class Automation : BroadcastReceiver() {

    /**
     * Keeps the order of folderPairs, and the break adds each pair at most once even when several
     * patterns match it. A pair with a null name is matched as an empty string. For example,
     * "Photos, Docs*" splits into "Photos" and " Docs*", trimmed to "Docs*", so a pair named
     * "Documents" matches on the second pattern.
     */
    private fun getMatchingFolderPairs(folderPairs: List<FolderPair>, folderPairNames: String): List<FolderPair> {
        val names = folderPairNames.split(",")
        val matching = mutableListOf<FolderPair>()

        for (folderPair in folderPairs) {
            for (name in names) {
                if (GlobMatcher.matches(name.trim(), folderPair.name ?: "")) {
                    matching.add(folderPair)
                    break
                }
            }
        }

        return matching
    }

    override fun onReceive(context: Context, intent: Intent) {
        SyncApp.verifyAppInstance(context)
        val settings = SyncSettings.getSettings()
        // Without the Automation entitlement (a purchase, or the trial while it runs) the setting
        // is forced to false, so the check below rejects every command.
        if (!PurchaseCatalog.INSTANCE.isAvailable("Automation")) {
            settings.setAutomationEnabled(false)
        }
        if (!settings.isAutomationEnabled()) {
            L.debug("AutomationReceiver.onReceive: automation disabled")
            return
        }

        // An intent without an action or without any extras is dropped without a log entry, so
        // every command needs at least the secret extra.
        val action = intent.action ?: return
        val extras = intent.extras ?: return
        L.debug("AutomationReceiver.onReceive: action: {}", action)

        // A missing secret becomes an empty string, and the log shows only whether one was given,
        // never its value.
        val secret = extras.getString("secret", null) ?: ""
        L.debug("AutomationReceiver.onReceive: secret: {}", if (secret.isEmpty()) "" else "***")

        // "folderPairs" wins; "folderPair" is read only when "folderPairs" is absent.
        var folderPairNames = extras.getString("folderPairs", null)
        L.debug("AutomationReceiver.onReceive: folderPairs: {}", folderPairNames)
        if (folderPairNames == null) {
            folderPairNames = extras.getString("folderPair", null)
            L.debug("AutomationReceiver.onReceive: folderPair: {}", folderPairNames)
        }

        // The extras are logged before this comparison, so a rejected request still shows up in
        // the debug log.
        if (secret != settings.getAutomationSecret()) {
            L.debug("AutomationReceiver.onReceive: secret does not match")
            return
        }

        val folderPairs = FolderPair.getAll()
        // Null means no patterns were given, while an empty list means patterns were given but
        // matched nothing; the branches below treat these two cases differently.
        var matchingFolderPairs: List<FolderPair>? = null
        if (folderPairNames != null) {
            matchingFolderPairs = getMatchingFolderPairs(folderPairs, folderPairNames)
        }

        when (action) {
            "enableAutosync" -> {
                // Without patterns this flips the global switch; with patterns that match nothing,
                // no pair changes, but the schedule is still refreshed.
                if (folderPairNames == null) {
                    SyncConditions.setAutosyncEnabled(true)
                } else if (!matchingFolderPairs.isNullOrEmpty()) {
                    for (folderPair in matchingFolderPairs) {
                        folderPair.isOverridingSyncOptions = true
                        folderPair.isAutosyncEnabled = true
                    }
                    FolderPair.saveFolderPairs(folderPairs)
                }

                SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
            }

            "disableAutosync" -> {
                if (folderPairNames == null) {
                    SyncConditions.setAutosyncEnabled(false)
                } else if (!matchingFolderPairs.isNullOrEmpty()) {
                    for (folderPair in matchingFolderPairs) {
                        folderPair.isOverridingSyncOptions = true
                        folderPair.isAutosyncEnabled = false
                    }
                    FolderPair.saveFolderPairs(folderPairs)
                }

                SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
            }

            "syncNow" -> {
                // While any sync runs, a syncNow command is ignored, not queued.
                if (SyncState.getInstance().isSyncRunning()) return // Sync currently running
                if (folderPairNames == null) {
                    SyncService.syncAll(SyncMode.MANUAL_SYNC, 999)
                } else {
                    // sync the named folder pairs
                    if (!matchingFolderPairs.isNullOrEmpty()) {
                        val ids = matchingFolderPairs.map { it.id }
                        if (ids.isNotEmpty()) {
                            SyncService.syncFolderPairs(SyncMode.MANUAL_SYNC, *ids.toTypedArray())
                        }
                    }
                }
            }

            "disableFolderPair" -> {
                // Enabling or disabling folder pairs needs patterns: with none given or none
                // matched, it returns before saving or rescheduling.
                if (matchingFolderPairs.isNullOrEmpty()) return
                for (folderPair in matchingFolderPairs) folderPair.isEnabled = false
                FolderPair.saveFolderPairs(folderPairs)
                SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
            }

            "enableFolderPair" -> {
                if (matchingFolderPairs.isNullOrEmpty()) return
                for (folderPair in matchingFolderPairs) folderPair.isEnabled = true
                FolderPair.saveFolderPairs(folderPairs)
                SyncScheduler.checkMonitoringAndUpdateScheduleAsync()
            }
        }
    }
}

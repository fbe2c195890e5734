/*
 * Logs a sync run's duration and change count, then decides which notification, if any, follows
 * it. The SyncState counters are snapshotted at construction, so the difference taken in
 * onSyncFinished counts only the changes made since this object was created.
 */
package com.cylenex.autosync.app

import android.app.NotificationManager
import android.content.Context
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.SyncState
import com.cylenex.logging.L

class Progress(private val context: Context) {

    private val syncState: SyncState = SyncState.getInstance()
    private val startCount: Int =
        syncState.uploadCount + syncState.downloadCount + syncState.localDeleteCount + syncState.remoteDeleteCount

    @Synchronized
    fun onSyncFinished() {
        val duration = (syncState.endTime - syncState.startTime) / 1000
        L.info("Sync finished in {} seconds", duration)

        val finishCount = syncState.uploadCount + syncState.downloadCount +
                syncState.localDeleteCount + syncState.remoteDeleteCount
        // For example, counters summing to 12 at construction and 15 at finish give 3 changes.
        val syncCount = finishCount - startCount
        L.info("{} change(s) detected and synced", syncCount)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(203)

        // Notifications are shown only while the app is in the background.
        if (SyncApp.isInForeground) return

        val settings = SyncSettings.getInstance()
        val errorCount = syncState.errorCount
        // The error notice needs exactly one folder pair, and that pair failed; in every other
        // case only the changes notice can appear.
        if (errorCount == syncState.folderPairCount && errorCount == 1 && settings.shouldNotifyAboutSyncErrors()) {
            NotificationHelper.showSyncErrorNotification()
        } else if (syncCount > 0 && settings.shouldNotifyAboutChanges()) {
            NotificationHelper.showSyncedChangesNotification()
        }
    }
}

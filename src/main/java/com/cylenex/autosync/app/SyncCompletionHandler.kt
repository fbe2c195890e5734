/*
 * Reports the end of a sync run: it logs the duration and the number of changes, clears
 * notification 203, and may then post one notification. The change count is measured against a
 * baseline taken when the handler is constructed, so counts from before construction are left out.
 * Nothing is posted while the app is in the foreground. An error notification takes priority over
 * a changes notification.
 */
package com.cylenex.autosync.app

import android.app.NotificationManager
import android.content.Context
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.SyncState
import com.cylenex.logging.L

class SyncCompletionHandler(private val context: Context) {

    private val syncState = SyncState.instance
    /**
     * Baseline sum of the four counters, read once at construction. If they total 10 here and 13
     * at finish, 3 changes are reported.
     */
    private val startCount = (syncState.downloadCount + syncState.uploadCount
            + syncState.localDeleteCount + syncState.remoteDeleteCount)

    /**
     * Synchronized on this handler, so concurrent calls cannot interleave their logging and
     * notification steps.
     */
    @Synchronized
    fun onSyncFinished() {
        // Calculate and log sync duration
        val duration = syncState.endTime - syncState.startTime
        // The millisecond difference is divided by 1000 for the seconds figure in the log.
        L.info("Sync finished in {} seconds", duration / 1000)
        val changesCount = syncState.downloadCount + syncState.uploadCount + syncState.localDeleteCount + syncState.remoteDeleteCount - startCount
        L.info("{} change(s) detected and synced", changesCount)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelled before the foreground check, so this notification is cleared even when the app
        // is visible.
        notificationManager.cancel(203)

        if (com.cylenex.autosync.app.SyncApp.isInForeground) return

        val settings = SyncSettings.instance
        val errorCount = syncState.errorCount

        // Both conditions together mean exactly one folder pair, and it failed. With two pairs and
        // one error, control falls to the changes branch instead.
        if (errorCount == syncState.folderPairCount && errorCount == 1 && settings.shouldNotifyAboutSyncErrors()) {
            NotificationHelper.showSyncErrorNotification()
        } else if (changesCount > 0 && settings.shouldNotifyAboutChanges()) {
            // Show changes notification
            NotificationHelper.showSyncedChangesNotification()
        }
    }
}

/*
 * Switches the sync menu item between a cancel action while a sync is running and a sync-now
 * action otherwise; a null item is ignored.
 */
package com.cylenex.autosync.app

import android.view.MenuItem
import com.cylenex.autosync.R
import com.cylenex.autosync.sync.SyncState

object SyncMenuItemUpdater {
    fun update(syncItem: MenuItem?) {
        if (syncItem == null) return

        if (SyncState.getInstance().isSyncing()) {
            syncItem.setTitle(R.string.label_cancel_sync)
            syncItem.setIcon(R.drawable.ic_cancel_sync)
        } else {
            syncItem.setTitle(R.string.label_sync_now)
            syncItem.setIcon(R.drawable.ic_sync_now)
        }
    }
}

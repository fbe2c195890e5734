/*
 * Event types for added, updated and removed remote accounts and for a request to focus the sync
 * history tab.
 */
package com.cylenex.autosync.app

import com.cylenex.autosync.sync.remote.RemoteAccount

class AppEvents {
    class RemoteAccountAdded

    class RemoteAccountUpdated(val remoteAccount: RemoteAccount)

    class RemoteAccountRemoved

    class RequestFocusSyncHistoryTab
}

/*
 * Handles push messages and token refreshes: a message's "action" field either starts a manual
 * sync or re-runs the monitoring and sync health checks, and each new push token is handed to
 * PushTokenRegistry.
 */
package com.cylenex.autosync.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cylenex.autosync.app.PushTokenRegistry
import com.cylenex.autosync.app.SyncService
import com.cylenex.autosync.monitor.MonitoringService
import com.cylenex.autosync.sync.SyncHealthChecker
import com.cylenex.autosync.sync.SyncMode
import com.cylenex.autosync.sync.SyncState
import com.cylenex.logging.L

class FirebaseMessageService : FirebaseMessagingService() {

    companion object {}

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        L.info("FirebaseMessageService.onMessageReceived: {}", data)

        // A message with no action key is dropped, and any action other than the two below is
        // ignored.
        when (data["action"] ?: return) {
            "sync" -> {
                val state = SyncState.instance
                // Checking both flags keeps repeated pushes from starting another sync while one
                // is running or waiting.
                if (!state.isSyncing() && !state.isQueued()) {
                    SyncService.startSync(SyncMode.MANUAL_SYNC, 999)
                }
            }
            "check_services" -> {
                MonitoringService.checkMonitoring()
                SyncHealthChecker.runCheck()
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The push token is a credential, so only its arrival is logged
        L.info("FirebaseMessageService.onNewToken: {}", "<redacted>")
        val registry = PushTokenRegistry
        registry.saveToken(token)
        registry.flush()
    }
}

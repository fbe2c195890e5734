/*
 * Reacts to connectivity broadcasts by asking SyncScheduler to re-evaluate the autosync schedule.
 * Any other action is ignored after SyncApp.verifyAppInstance has run. When info logging is on, it
 * also logs the broadcast extras and the active network's type, subtype, roaming flag, state and
 * Wi-Fi SSID.
 */
package com.cylenex.autosync.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.cylenex.autosync.app.SyncApp
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L

class NetworkMonitor : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SyncApp.verifyAppInstance(context)
        if (ConnectivityManager.CONNECTIVITY_ACTION != intent.action) return

        // The extras and network queries run only for logging; rescheduling below happens either
        // way.
        if (L.isInfoEnabled()) {
            val extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO)
            val reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON)
            val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            val isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)
            L.info(
                "Network changed (CONNECTIVITY_ACTION): extraInfo={}; reason={}; noConnectivity={}, isFailover={}",
                extraInfo, reason, noConnectivity, isFailover
            )
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // This is null when there is no default network, which is logged as none.
            val info = cm.activeNetworkInfo
            if (info != null) {
                val type = info.type
                val typeName = info.typeName
                val subtype = info.subtype
                val subtypeName = info.subtypeName
                val roaming = info.isRoaming
                val state = info.state
                L.info(
                    "Active network: type={}({}), subType={}({}), isRoaming={}, state={}; ssid={}",
                    typeName, type, subtypeName, subtype, roaming, state, wifiSsid
                )
            } else {
                L.info("Active network: none")
            }
        }
        SyncScheduler.updateAutosyncScheduleAsync()
    }

    companion object {
        /**
         * Read fresh on each access. Android returns the SSID in double quotes when it decodes as
         * UTF-8, or a placeholder when it is unknown.
         */
        val wifiSsid: String?
            get() {
                val appContext = AppContext.context
                val wm = appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                return wm.getConnectionInfo().getSSID()
            }
    }
}

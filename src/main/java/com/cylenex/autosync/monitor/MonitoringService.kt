package com.cylenex.autosync.monitor

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import com.cylenex.autosync.app.NotificationHelper
import com.cylenex.autosync.sync.SyncConditions
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs while autosync needs to watch the device: it registers the battery and network receivers
 * (which can't be declared in the manifest) and owns the local file system monitor. Its subclass
 * MonitoringServiceWithWifiNameAccess is started instead when a Wi-Fi name condition is set.
 */
open class MonitoringService : Service() {
    private var localFsMonitor: LocalFsMonitor? = null
    private var powerSourceMonitor: PowerSourceMonitor? = null
    private var networkMonitor: NetworkMonitor? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        L.debug("{}.onCreate", javaClass.simpleName)
        super.onCreate()
        running.set(true)

        val battery = PowerSourceMonitor()
        registerReceiver(battery, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        powerSourceMonitor = battery

        @Suppress("DEPRECATION")
        val network = NetworkMonitor()
        @Suppress("DEPRECATION")
        registerReceiver(network, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        networkMonitor = network

        val fsMonitor = LocalFsMonitor()
        fsMonitor.startMonitoring()
        localFsMonitor = fsMonitor
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        L.debug("{}.onStartCommand", javaClass.simpleName)
        // The flavour with Wi-Fi name access sets this again after calling super.
        wifiNameAccessActive.set(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForeground(MONITOR_NOTIFICATION_ID, NotificationHelper.buildMonitorNotification())
            } catch (e: Exception) {
                L.warn("{}: can't go foreground", javaClass.simpleName, e)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        L.debug("{}.onDestroy", javaClass.simpleName)
        localFsMonitor?.stopMonitoring()
        localFsMonitor = null
        powerSourceMonitor?.let { unregisterReceiver(it) }
        powerSourceMonitor = null
        networkMonitor?.let { unregisterReceiver(it) }
        networkMonitor = null
        running.set(false)
        wifiNameAccessActive.set(false)
        super.onDestroy()
    }

    companion object {
        const val MONITOR_NOTIFICATION_ID = 200

        private val running = AtomicBoolean(false)

        /** True while the running flavour is the one with Wi-Fi name access. */
        @JvmStatic
        val wifiNameAccessActive = AtomicBoolean(false)

        @JvmStatic
        fun isRunning(): Boolean = running.get()

        /**
         * Starts the monitoring service while autosync is on for an enabled pair, also while its
         * conditions (network, power) still hold it back, so their changes reach it (the flavour with
         * Wi-Fi name access when a Wi-Fi condition is set), and stops it when nothing needs it.
         */
        @JvmStatic
        fun checkMonitoring() {
            val context = AppContext.get()
            val needed = SyncConditions.hasEnabledFolderPair
            val wifiNameRequired = SyncConditions.hasNetworkRestrictions()
            L.debug("MonitoringService.checkMonitoring: needed={}, wifiNameRequired={}, running={}",
                needed, wifiNameRequired, running.get())
            if (!needed) {
                stopMonitoring(context)
                return
            }
            if (running.get()) {
                if (wifiNameRequired == wifiNameAccessActive.get()) return
                // switching between the regular and the Wi-Fi name flavour
                stopMonitoring(context)
            }
            val serviceClass = if (wifiNameRequired) MonitoringServiceWithWifiNameAccess::class.java
                               else MonitoringService::class.java
            try {
                val intent = Intent(context, serviceClass)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                L.error("Can't start {}", serviceClass.simpleName, e)
            }
        }

        private fun stopMonitoring(context: Context) {
            if (!running.get()) return
            try {
                context.stopService(Intent(context, MonitoringService::class.java))
                context.stopService(Intent(context, MonitoringServiceWithWifiNameAccess::class.java))
            } catch (e: Exception) {
                L.error("Can't stop MonitoringService", e)
            }
        }
    }
}

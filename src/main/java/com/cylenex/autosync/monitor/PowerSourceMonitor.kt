/*
 * Watches battery-changed broadcasts and keeps a process-wide charging flag and battery percentage
 * in the companion object. onReceive compares the plugged, level and scale extras with the last
 * values this receiver saw. Only when they differ does it refresh the shared state through
 * readBatteryState and ask SyncScheduler to update the autosync schedule. readBatteryState can
 * also read the sticky battery intent itself when given null. When the battery condition is off,
 * or no intent can be obtained, it reports charging at 100 percent.
 */
package com.cylenex.autosync.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager.EXTRA_LEVEL
import android.os.BatteryManager.EXTRA_PLUGGED
import android.os.BatteryManager.EXTRA_SCALE
import com.cylenex.autosync.app.SyncApp
import com.cylenex.autosync.sync.SyncConditions
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.util.AppContext
import com.cylenex.logging.L

class PowerSourceMonitor : BroadcastReceiver() {
    /**
     * The -2 sentinel differs from the -1 default used for missing extras, so the first broadcast
     * this instance receives always counts as a change.
     */
    private var lastPlugged = -2
    private var lastLevel = -2
    private var lastScale = -2

    override fun onReceive(context: Context, intent: Intent) {
        SyncApp.verifyAppInstance(context)
        if (Intent.ACTION_BATTERY_CHANGED != intent.action) {
            return
        }
        val plugged = intent.getIntExtra(EXTRA_PLUGGED, -1)
        val level = intent.getIntExtra(EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(EXTRA_SCALE, -1)
        // Repeated broadcasts with identical values are logged and dropped, so the schedule is not
        // updated again.
        if (plugged == lastPlugged && level == lastLevel && scale == lastScale) {
            L.info("PowerSourceMonitor.onReceive: no change EXTRA_PLUGGED = {}, EXTRA_LEVEL = {}, EXTRA_SCALE = {}", plugged, level, scale)
            return
        }
        L.info("PowerSourceMonitor.onReceive: changed EXTRA_PLUGGED = {}, EXTRA_LEVEL = {}, EXTRA_SCALE = {}", plugged, level, scale)
        lastPlugged = plugged
        lastLevel = level
        lastScale = scale
        // Silent because the values were already logged just above.
        readBatteryState(intent, true)
        SyncScheduler.updateAutosyncScheduleAsync()
    }

    companion object {
        private var charging = false
        private var batteryLevel = 0

        fun readBatteryState(intent: Intent?, silent: Boolean) {
            if (SyncConditions.hasBatteryCondition()) {
                var ba = intent
                if (ba == null) {
                    val acx = AppContext.getContext()
                    val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    ba = try {
                        // Registering a null receiver for a sticky action registers nothing and
                        // returns the current battery intent, or null if there is none.
                        acx.registerReceiver(null, ifilter)
                    } catch (e: IllegalArgumentException) {
                        L.error("Unexpected exception", e)
                        null
                    }
                }
                if (ba != null) {
                    val plugged = ba.getIntExtra(EXTRA_PLUGGED, -1)
                    val level = ba.getIntExtra(EXTRA_LEVEL, -1)
                    val scale = ba.getIntExtra(EXTRA_SCALE, -1)
                    if (!silent) {
                        L.info("Battery: EXTRA_PLUGGED = {}, EXTRA_LEVEL = {}, EXTRA_SCALE = {}", plugged, level, scale)
                    }
                    // Any nonzero plug type counts as charging, whatever the source; 0 means on
                    // battery.
                    charging = if (plugged != 0) {
                        true
                    } else {
                        false
                    }
                    // Integer percentage that truncates, e.g. level 37 with scale 50 gives 74. A
                    // missing or nonpositive scale, or a negative level, falls back to 100.
                    batteryLevel = if (scale > 0 && level >= 0) {
                        level * 100 / scale
                    } else {
                        100
                    }
                    return
                }
                if (!silent) {
                    L.warn("Battery: cannot obtain Intent.ACTION_BATTERY_CHANGED")
                }
            } else {
                if (!silent) {
                    L.info("Battery: user disabled power source check")
                }
            }
            // Fallback shared by the disabled-check branch and the no-intent branch.
            charging = true
            batteryLevel = 100
        }

        fun refreshBatteryState() {
            // Reads the sticky battery intent without logging.
            readBatteryState(null, true)
        }

        fun getBatteryLevel(): Int {
            return batteryLevel
        }

        fun isCharging(): Boolean {
            return charging
        }

        fun setBatteryLevel(level: Int) {
            // Setters overwrite the cached values directly; the next readBatteryState call
            // replaces them.
            batteryLevel = level
        }

        fun setCharging(isCharging: Boolean) {
            charging = isCharging
        }
    }
}

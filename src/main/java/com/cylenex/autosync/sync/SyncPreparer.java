package com.cylenex.autosync.sync;

import com.cylenex.autosync.monitor.PowerSourceMonitor;

/**
 * Runs before an automatic sync (autosync or instant upload) checks its conditions: refreshes the
 * battery state that the power conditions read.
 */
public final class SyncPreparer {
    private SyncPreparer() {
    }

    public static void prepare() {
        PowerSourceMonitor.Companion.refreshBatteryState();
    }
}

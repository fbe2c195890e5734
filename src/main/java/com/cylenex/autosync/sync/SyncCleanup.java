package com.cylenex.autosync.sync;

import com.cylenex.autosync.util.DocFile;
import com.cylenex.logging.L;

/**
 * Runs after every sync attempt, finished or aborted: drops the cached storage access framework
 * lookups and schedules the next autosync from the new state.
 */
public final class SyncCleanup {
    private SyncCleanup() {
    }

    public static void cleanup() {
        DocFile.Companion.clearCache();
        try {
            SyncScheduler.INSTANCE.updateAutosyncScheduleAsync();
        } catch (Exception ex) {
            L.warn("Can't update the autosync schedule", ex);
        }
    }
}

package com.cylenex.autosync.sync;

/**
 * The per-run counters kept in SyncState: reset before a run, counted up by FolderSync.
 */
public final class SyncCounters {
    private SyncCounters() {
    }

    /**
     * Zeroes the counters of the run that starts now.
     */
    public static void reset() {
        SyncState state = SyncState.get();
        synchronized (state) {
            state.processed = 0;
            state.uploadCount = 0;
            state.downloadCount = 0;
            state.localDeleteCount = 0;
            state.remoteDeleteCount = 0;
            state.errorCount = 0;
            state.folderPairCount = 0;
            state.errorFolderCount = 0;
        }
    }

    /**
     * The sync that was requested has started, so it is no longer pending.
     */
    public static void clearPending() {
        SyncState.setRequested(false);
    }

    static void addUploaded() {
        SyncState state = SyncState.get();
        synchronized (state) {
            state.uploadCount++;
            state.processed++;
        }
    }

    static void addDownloaded() {
        SyncState state = SyncState.get();
        synchronized (state) {
            state.downloadCount++;
            state.processed++;
        }
    }

    static void addLocalDeleted() {
        SyncState state = SyncState.get();
        synchronized (state) {
            state.localDeleteCount++;
            state.processed++;
        }
    }

    static void addRemoteDeleted() {
        SyncState state = SyncState.get();
        synchronized (state) {
            state.remoteDeleteCount++;
            state.processed++;
        }
    }

    static void addError() {
        SyncState state = SyncState.get();
        synchronized (state) {
            state.errorCount++;
        }
    }
}

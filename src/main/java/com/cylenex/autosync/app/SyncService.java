package com.cylenex.autosync.app;

import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.logging.L;

/**
 * The sync service, with the static entry points that jobs, the scheduler, automation, push
 * messages and the sync buttons use. Each call queues one run of AbstractSyncService.
 */
public class SyncService extends AbstractSyncService {

    /**
     * Syncs every enabled folder pair.
     */
    public static void startSync(SyncMode mode) {
        L.info("SyncService.startSync: mode = {}", mode);
        requestSync(mode);
    }

    /**
     * Syncs every enabled folder pair, with the retry mode the scheduler weighs while the run is
     * flagged (0, 2 or 999).
     */
    public static void startSync(SyncMode mode, int retryMode) {
        L.info("SyncService.startSync: mode = {}, retryMode = {}", mode, retryMode);
        SyncState.get().setRetryMode(retryMode);
        requestSync(mode);
    }

    /**
     * Syncs the folder pair with the given id; an id below 0 syncs every enabled pair.
     */
    public static void startSyncFor(SyncMode mode, long folderPairId) {
        L.info("SyncService.startSyncFor: mode = {}, folderPairId = {}", mode, folderPairId);
        requestSync(mode, folderPairId < 0 ? null : new long[] { folderPairId });
    }

    /**
     * Syncs every enabled folder pair (the same as startSync(mode, retryMode)).
     */
    public static void syncAll(SyncMode mode, int retryMode) {
        startSync(mode, retryMode);
    }

    /**
     * Syncs only the enabled folder pairs with the given ids.
     */
    public static void syncFolderPairs(SyncMode mode, Long... folderPairIds) {
        L.info("SyncService.syncFolderPairs: mode = {}, {} pair(s)", mode, folderPairIds.length);
        long[] ids = new long[folderPairIds.length];
        for (int i = 0; i < ids.length; i++) ids[i] = folderPairIds[i];
        requestSync(mode, ids);
    }
}

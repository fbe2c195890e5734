package com.cylenex.autosync.sync

/**
 * What started a sync run. Passed to the sync service as the intent extra "mode", so it is
 * Serializable (as every enum is).
 */
enum class SyncMode {
    /** Scheduled autosync. */
    NORMAL_SYNC,

    /** Started by the user (or by an external request). */
    MANUAL_SYNC,

    /** Uploads of local files that changed since the last run. */
    INSTANT_UPLOAD_SYNC
}

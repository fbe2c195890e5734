/*
 * Tracks one file transfer inside SyncState. Construction adds it to the state's transfer list and
 * complete removes it, while progress updates save the state only on the first report and after
 * enough growth.
 */
package com.cylenex.autosync.sync

class Transfer(private val syncState: SyncState, private val upload: Boolean, val path: String, val size: Long) {
    private var lastReportedBytes: Long = -1L
    var progress = 0L
        private set

    init {
        this.syncState.getTransfers().add(this)
    }

    fun complete() {
        syncState.getTransfers().remove(this)
        syncState.save()
    }

    fun isUpload(): Boolean {
        return upload
    }

    /**
     * Integer division applies: with a size of 1000 and the last report at 100, the state is saved
     * at 121 but not at 115.
     */
    fun updateProgress(progress: Long) {
        this.progress = progress
        if (lastReportedBytes < 0) {
            lastReportedBytes = progress
            syncState.save()
        } else if (size > 0 && (progress - lastReportedBytes) * 100 / size > 1) {
            // Report only when progress grew by more than one percent of the size
            lastReportedBytes = progress
            syncState.save()
        }
    }
}

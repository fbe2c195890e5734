/*
 * Tracks the byte position of one transfer and adds each increase to the shared SyncState upload
 * or download counters and elapsed time. The listener is told the current position once at
 * construction, and afterwards only after more than 100 KiB has accumulated since the last report.
 * setCurrentBytes is the only entry point; it checks for cancellation before touching any
 * counters.
 */
package com.cylenex.autosync.progress

import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.sync.TransferListener
import com.cylenex.autosync.sync.remote.UserCancelException

class TransferProgress(
    private val upload: Boolean,
    currentBytes: Long,
    private val totalBytes: Long,
    private val listener: TransferListener
) {
    private var currentBytes: Long = currentBytes
    /**
     * Baseline for the delta; it starts at the initial position, so bytes done before this object
     * was created are not added to the totals.
     */
    private var lastBytes: Long = currentBytes

    init {
        listener.onProgress(currentBytes)
    }

    private fun updateStats() {
        val state = SyncState.get()
        // Progress updates clear any status message.
        state.statusMessage = null

        val delta = currentBytes - lastBytes
        lastBytes = currentBytes

        if (upload) {
            state.totalBytesUploaded = state.totalBytesUploaded + delta
            state.bytesUploaded = state.bytesUploaded + delta
            state.uploadElapsedTime = System.currentTimeMillis() - state.uploadStartTime

            // The threshold is strict and uses shared SyncState fields. With 0 reported, 102400
            // bytes gives no callback, while 102401 fires the callback and moves the reported
            // mark.
            if (state.bytesUploaded - state.bytesUploadedReported > 100 * 1024) {
                state.bytesUploadedReported = state.bytesUploaded
            } else {
                return
            }
        } else {
            state.totalBytesDownloaded = state.totalBytesDownloaded + delta
            state.bytesDownloaded = state.bytesDownloaded + delta
            state.downloadElapsedTime = System.currentTimeMillis() - state.downloadStartTime

            if (state.bytesDownloaded - state.bytesDownloadedReported > 100 * 1024) {
                state.bytesDownloadedReported = state.bytesDownloaded
            } else {
                return
            }
        }

        listener.onProgress(currentBytes)
    }

    @Throws(UserCancelException::class)
    fun setCurrentBytes(value: Long) {
        // A transfer stops with UserCancelException once the sync was asked to stop.
        SyncState.get().ensureCanContinue(this)
        // Assigned only after the cancel check passes, so a cancelled transfer adds nothing to the
        // counters.
        currentBytes = value
        updateStats()
    }
}

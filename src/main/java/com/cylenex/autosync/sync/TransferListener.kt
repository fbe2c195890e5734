package com.cylenex.autosync.sync

/**
 * Receives cumulative byte counts for a single file transfer.
 */
interface TransferListener {
    /**
     * Called with the progress of a file transfer.
     * @param bytes the number of bytes transferred so far
     */
    fun onProgress(bytes: Long)
}

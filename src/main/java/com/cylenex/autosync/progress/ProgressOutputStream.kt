/*
 * Wraps an output stream and counts the bytes passed through each write. After each write it hands
 * the running total to a TransferProgress, whose cancel check can throw UserCancelException out of
 * the write call.
 */
package com.cylenex.autosync.progress

import com.cylenex.autosync.sync.TransferListener
import java.io.OutputStream

class ProgressOutputStream(
    outputStream: OutputStream,
    upload: Boolean,
    bytesWritten: Long,
    totalBytes: Long,
    listener: TransferListener
) : OutputStream() {
    private val delegate: OutputStream = outputStream
    /**
     * Starts from the count passed in, so totals include bytes written before this stream existed.
     */
    private var bytesWritten: Long = bytesWritten
    private val progress: TransferProgress = TransferProgress(upload, bytesWritten, totalBytes, listener)

    override fun close() {
        delegate.close()
    }

    override fun flush() {
        delegate.flush()
    }

    override fun write(oneByte: Int) {
        delegate.write(oneByte)
        // Counted only after the delegate write returns, so a failed write is never counted.
        bytesWritten++
        progress.setCurrentBytes(bytesWritten)
    }

    override fun write(buffer: ByteArray) {
        delegate.write(buffer)
        bytesWritten += buffer.size
        progress.setCurrentBytes(bytesWritten)
    }

    override fun write(buffer: ByteArray, offset: Int, count: Int) {
        delegate.write(buffer, offset, count)
        // Adds count, not buffer.size, since only that slice was written.
        bytesWritten += count
        progress.setCurrentBytes(bytesWritten)
    }
}

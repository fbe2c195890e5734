/*
 * Wraps an output stream and counts every byte passed through the three write overloads. When
 * closed, it waits for the file at the given path to reach that count on disk. Writes and flush
 * only delegate; the size check runs once, after the wrapped stream is closed.
 */
package com.cylenex.autosync.util

import com.cylenex.logging.L
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream

class DocFileOutputStream(
    path: String,
    private val out: OutputStream,
) : OutputStream() {
    private val file = File(path)
    private var bytesWritten: Long = 0

    override fun write(b: Int) {
        out.write(b)
        bytesWritten++
    }

    override fun write(b: ByteArray) {
        out.write(b)
        bytesWritten += b.size
    }

    override fun write(
        b: ByteArray,
        off: Int,
        len: Int,
    ) {
        out.write(b, off, len)
        bytesWritten += len
    }

    override fun flush() {
        out.flush()
    }

    override fun close() {
        out.close()
        // A missing file, or one already at the counted size, ends close without waiting.
        if (!file.exists()) return

        var size = file.length()
        if (size == bytesWritten) return
        // Poll until the file on disk reaches the number of bytes written
        for (i in 0..300 step 15) {
            L.info("Saving file {}, expected size {}, current size {}, {}s...", file.path, bytesWritten, size, i)
            try {
                // The loop variable i runs 0, 15, ..., 300, so up to 21 sleeps of 15 s (315 s)
                // happen before the IOException. An interrupt restores the flag and aborts with
                // InterruptedIOException.
                Thread.sleep(15_000L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException("Interrupted while saving ${file.path}")
            }
            size = file.length()
            if (size == bytesWritten) return
        }
        throw IOException("Can't save ${file.path}, expected size: $bytesWritten bytes, actual: $size bytes")
    }
}

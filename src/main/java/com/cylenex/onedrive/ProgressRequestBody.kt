/*
 * Streams an upload body from an InputStream through ProgressInputStream, which reports the bytes
 * read to the listener. The body declares totalLength as its length and application/octet-stream
 * as its type. It is one-shot, so OkHttp writes it once and does not retry it. writeTo copies the
 * data in 4 KB blocks and closes the stream whether the copy ends normally or throws.
 */
package com.cylenex.onedrive

import com.cylenex.autosync.progress.ProgressInputStream
import com.cylenex.autosync.sync.TransferListener
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * OkHttp RequestBody wrapper that feeds data through a [ProgressInputStream]
 * so upload progress is reported to [TransferListener].
 */
class ProgressRequestBody(
    inputStream: InputStream,
    private val totalLength: Long,
    listener: TransferListener
) : RequestBody() {

    private val progressStream = ProgressInputStream(
        inputStream, false, 0L, totalLength, listener
    )

    override fun contentLength(): Long = totalLength

    override fun contentType(): MediaType? = "application/octet-stream".toMediaTypeOrNull()

    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) {
        val buf = ByteArray(4096)
        var read: Int
        var total = 0L
        try {
            while (progressStream.read(buf).also { read = it } != -1) {
                total += read
                // The copy aborts as soon as more bytes arrive than were declared; a stream that
                // ends early is not checked here.
                if (total > totalLength)
                    throw FileChangedDuringTransferException(
                        "File changed during transfer, operation aborted")
                sink.write(buf, 0, read)
            }
        } finally {
            progressStream.close()
        }
    }
}

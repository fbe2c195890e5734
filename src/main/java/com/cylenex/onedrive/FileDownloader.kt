/*
 * Downloads a OneDrive file into a local file in byte ranges, resuming from saved download state
 * when the revision matches. download works out each range and retries it on timeouts and stream
 * resets. downloadRange writes each range to a temporary .c file and reports progress through the
 * listener. The first range becomes the local file by rename, and later ranges are appended
 * through ChunkSupport. The state is saved after every range and deleted once the whole file is
 * present.
 */
package com.cylenex.onedrive

import com.cylenex.autosync.progress.ProgressOutputStream
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.sync.TransferListener
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.StreamResetException

class FileDownloader(private val remoteConnection: OneDriveConnection) {
    companion object {
        /**
         * With 20 MiB ranges, a 50 MiB file is fetched as bytes 0-20971519, then
         * 20971520-41943039, then a final 10 MiB range.
         */
        private const val DOWNLOAD_CHUNK_SIZE = 20 * 1024 * 1024L // 20 MiB
        private const val UA = "ISV|MetaCtrl|Autosync/1.0"
        private const val RETRY_DELAY_MILLIS = 3000L
        /**
         * Counts attempts per range including the first, so a range is tried at most three times.
         */
        private const val MAX_RETRIES = 3
    }

    /**
     * Download a byte range of a OneDrive file.
     * Returns the file size from the response.
     */
    @Throws(NonFatalRemoteException::class, IOException::class)
    private fun downloadRange(entry: OneDriveEntry, file: File, offset: Long, length: Long, listener: TransferListener): Long {
        // The download URL comes from the entry's download URL annotation and must be non-null.
        val downUrl = entry.downloadUrl
        // Starts from the metadata size and may be replaced by the size reported in Content-Range.
        var totalSize = entry.getSize()
        val client = remoteConnection.httpClient()

        // The range end is inclusive: offset 0 and length 100 give bytes=0-99.
        val request = Request.Builder()
            .url(downUrl!!)
            .header("Range", "bytes=$offset-${offset + length - 1}")
            .header("User-Agent", UA)
            .build()

        var response: Response? = null
        var is2: InputStream? = null
        var os2: ProgressOutputStream? = null

        try {
            response = client.newCall(request).execute()
            // A response failing isSuccessful propagates, because the retry loop in download catches only
            // timeouts and stream resets.
            if (!response.isSuccessful) {
                throw NonFatalRemoteException(HttpException(response))
            }

            // sometime the file size information in OneDrive meta data is wrong:
            // {"Content-Range":["bytes 2402959360-4507164671/4507164681"]}
            val contentRange = response.header("content-range")
            if (contentRange != null) {
                // Takes the text after '/', so "bytes 0-99/1000" yields 1000. A non-numeric value
                // there is logged, and the metadata size is kept.
                val falseSize = contentRange.substring(contentRange.indexOf('/') + 1)
                try {
                    val parsed = falseSize.toLong()
                    if (parsed != totalSize) {
                        L.warn("Fixed wrong OneDrive file size: {} => {}, content-range: {}", totalSize, parsed, contentRange)
                        totalSize = parsed
                    }
                } catch (e: NumberFormatException) {
                    L.error("Can't parse content-range {}", contentRange, e)
                }
            }

            // FileOutputStream(file) truncates the temporary file, so each attempt rewrites the
            // range from its start; offset and totalSize go to ProgressOutputStream with the
            // listener.
            os2 = ProgressOutputStream(FileOutputStream(file), true, offset, totalSize, listener)
            is2 = response.body!!.byteStream()
            Utils.copyStream(is2, os2)
            return totalSize
        } finally {
            // Response, body stream and output are closed in every case, including after an HTTP
            // error.
            Utils.closeQuietly(response)
            Utils.closeQuietly(is2)
            Utils.closeQuietly(os2)
        }
    }

    fun download(entry: OneDriveEntry, localFile: File, listener: TransferListener) {
        var total = entry.getSize()
        // The content hash serves as the revision; without one, size plus name is the resume key.
        val rev = entry.eTag ?: (entry.getSize().toString() + "." + entry.getName())
        val chunkSupport = ChunkSupport()
        var downloaded = 0L

        val downloadState = chunkSupport.loadDownloadState(localFile, rev)
        // A matching rev resumes at the current file length; otherwise any partial file is deleted
        // and the download starts at 0.
        if (rev == downloadState.getProperty("rev")) {
            downloaded = localFile.length()
        } else {
            if (localFile.exists()) {
                localFile.delete()
            }
        }

        var maxChunkSize = DOWNLOAD_CHUNK_SIZE

        val model = SystemInfo.getInstance()
        // For this chip vendor, resuming and chunking are off: any partial file is removed and the
        // whole file is requested as one range.
        if ("QUALCOMM".equals(model.chipVendor(), ignoreCase = true)) {
            if (localFile.exists()) {
                localFile.delete()
            }
            maxChunkSize = total
            downloaded = 0
        }

        while (downloaded < total) {
            // Each range lands in <localFile>.c first, so a failed attempt leaves the already
            // downloaded part untouched.
            var tmpFile = File(localFile.path + ".c")

            // The last range is shortened: with 50 MiB in total and 40 MiB done, only 10 MiB is
            // requested.
            val toDownload = Math.min(maxChunkSize, total - downloaded) // actual download chunk size
            L.debug("Downloading {}, bytes {}-{}", tmpFile.path, downloaded, downloaded + toDownload - 1)

            var e: IOException? = null
            for (i in 0 until MAX_RETRIES) {
                SyncState.getInstance().ensureCanContinue(null)

                if (i > 0) {
                    L.debug("RETRY({}) Downloading {}, bytes {}-{}", (i + 1), tmpFile.path, downloaded, downloaded + toDownload - 1)
                    Utils.trackEvent("download-retry")
                    try {
                        // Waits 3 s before the second and third attempts. An interrupt is restored
                        // on the thread and surfaces as InterruptedIOException.
                        Thread.sleep(RETRY_DELAY_MILLIS)
                    } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw InterruptedIOException("Download interrupted")
                    }
                }
                try {
                    total = downloadRange(entry, tmpFile, downloaded, toDownload, listener)
                    if (i > 0) {
                        Utils.trackEvent("download-retry-success")
                    }
                    // Clearing e marks the range as done for the check after the loop.
                    e = null
                    break // break retry loop if OK.
                } catch (ste: SocketTimeoutException) {
                    e = ste
                    L.warn("Exception", ste)
                } catch (sre: StreamResetException) {
                    e = sre
                    L.warn("Exception", sre)
                }
            }
            // After three failed attempts the last timeout or reset is rethrown; any other
            // IOException skips the retries and propagates at once.
            if (e != null) {
                Utils.trackEvent("download-retry-fail")
                throw e // throw the last exception
            }

            if (downloaded == 0L) {
                // When a failed rename leaves no local file, the state file is removed before the
                // RemoteException is thrown.
                if (!tmpFile.renameTo(localFile)) {
                    val dsFile = chunkSupport.downloadStateFile(localFile)
                    if (dsFile.exists()) {
                        dsFile.delete()
                    }
                    throw RemoteException("Cannot rename ${tmpFile.path} to ${localFile.path}")
                }
                downloaded = localFile.length()
            } else {
                // appendChunk returns the number of bytes appended, which advances downloaded.
                downloaded += chunkSupport.appendChunk(localFile, tmpFile)
                tmpFile.delete()
            }

            // Saving after every range lets a later call resume after the last completed range.
            chunkSupport.saveDownloadState(localFile, rev, total)
            L.debug("{}: {} bytes downloaded and saved...", localFile.path, localFile.length())
        }

        // A zero-size entry never enters the loop, so the empty file is created here.
        if (total == 0L) { // empty file
            L.debug("Creating empty file {}", localFile.path)
            localFile.createNewFile()
        }
        // The state file is only kept for unfinished downloads and is removed once the download
        // completes.
        val dsFile = chunkSupport.downloadStateFile(localFile)
        if (dsFile.exists()) {
            dsFile.delete()
        }
    }
}

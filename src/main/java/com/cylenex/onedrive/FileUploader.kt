/*
 * Uploads a local DocFile into a OneDrive folder and returns the resulting OneDriveEntry. `upload`
 * first tries a server-side copy of an existing entry for files over 1 MiB. Otherwise it makes up
 * to six attempts, using one request for files up to 4 MiB and a resumable chunked session for
 * larger ones. The chunked path saves the session URL and remote path through ChunkSupport, so a
 * later call can ask the server for a resume offset with queryUploadOffset and then PUT 20 MiB
 * chunks until the last response carries the finished item. Copied and simple uploads then patch
 * the item's file-system timestamps to the local modification time, while chunked uploads send
 * them when the session is created.
 */
package com.cylenex.onedrive

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cylenex.autosync.progress.ProgressInputStream
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.sync.remote.FileChangedDuringUploadException
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.sync.remote.UserCancelException
import com.cylenex.autosync.util.Utils
import okhttp3.Request
import okhttp3.Response
import com.cylenex.autosync.sync.TransferListener as ProgressListener
import com.cylenex.autosync.sync.remote.RemoteEntry
import com.cylenex.autosync.util.DocFile
import com.cylenex.logging.L
import com.cylenex.onedrive.model.FileSystemInfo
import com.cylenex.onedrive.model.Item as DriveItem
import com.cylenex.onedrive.model.ItemReference as ParentReference
import com.cylenex.onedrive.model.UploadSession
import com.cylenex.onedrive.model.UploadSessionDescriptor as UploadItem
import com.cylenex.onedrive.model.UploadSessionParams as UploadSessionRequest
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlin.math.min

/**
 * OneDrive uploader.
 */
class FileUploader(
    private val oneDriveService: IOneDriveService,
    private val remoteConnection: OneDriveConnection
) {

    /**
     * Decides whether upload() loops for another attempt. Chunk responses with unexpected codes
     * arrive as UploadHttpException, and failed service calls arrive as HttpException; both count
     * as retryable next to whatever Utils.isRetryableException accepts.
     */
    private fun shouldRetry(e: Exception): Boolean {
        // Retry for retryable errors, http errors and UploadHttpException
        return Utils.isRetryableException(e) || e is UploadHttpException || e is HttpException
    }

    // Returns the offset at which an existing upload session can be resumed, or -1 if it can't
    private fun queryUploadOffset(url: String): Long {
        val httpClient = remoteConnection.httpClient()
        val gson = GsonFactory.createGson()
        val request = Request.Builder().url(url).header("User-Agent", "ISV|ExampleCorp|Autosync/1.0").build()

        L.debug("---> HTTP {} {}", request.method, request.url)
        val startTime = System.currentTimeMillis()

        var response: Response? = null
        try {
            response = httpClient.newCall(request).execute()
            L.debug("<--- HTTP {} {} ({}ms)", response.code, request.url, System.currentTimeMillis() - startTime)
            // A non-2xx answer means the session can't be used. The body is read only for the log,
            // and -1 makes uploadInChunks request a new session.
            if (!response.isSuccessful) {
                val body = response.body!!.string()
                L.warn("Can't obtain upload status for {}, http status {}, http body {}", url, response.code, body)
                return -1
            }

            val body = response.body!!.charStream()
            val uploadSession = gson.fromJson(body, UploadSession::class.java)
            L.debug("nextExpectedRanges: {}", uploadSession.nextExpectedRanges)
            L.debug("expirationDateTime: {}", uploadSession.expirationDateTime)
            // Only a single expected range can be resumed, since one start offset is all this
            // method returns.
            if (uploadSession.nextExpectedRanges!!.size != 1) {
                L.warn("We can't handle multiple expected ranges: {}", uploadSession.nextExpectedRanges)
                return -1
            }
            if (uploadSession.expirationDateTime == null) {
                return -1
            }
            // A session whose expiry time is now or already past is treated as not resumable.
            if (!uploadSession.expirationDateTime!!.after(Date())) {
                return -1
            }
            // Worked example: "20971520-" splits into ["20971520", ""] and dropLastWhile removes
            // the empty tail, leaving one element, while "20971520-41943039" leaves two. In both
            // cases the first number is the resume offset.
            val rangeStr = uploadSession.nextExpectedRanges!![0].split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (rangeStr.size != 1 && rangeStr.size != 2) {
                return -1
            }
            // A non-numeric start also gives -1. The finally block closes the response on every
            // path, including the early returns.
            return try {
                rangeStr[0].toLong()
            } catch (nfe: NumberFormatException) {
                L.warn("Bad range in nextExpectedRanges {}", uploadSession.nextExpectedRanges)
                -1
            }
        } finally {
            Utils.closeQuietly(response)
        }
    }

    /**
     * Asks OneDrive to copy an already uploaded item into the target folder under the local file's
     * name, waits on the copy monitor, then stamps the local modification time. Any exception is
     * logged and swallowed, and the method returns null so that upload() falls back to a real
     * upload.
     */
    private fun copyExistingFile(
        folderEntry: OneDriveEntry, localFile: DocFile,
        existingEntry: RemoteEntry,
        listener: ProgressListener
    ): OneDriveEntry? {

        // Only OneDriveEntry carries the drive and item ids needed for a copy; anything else falls
        // back to a normal upload.
        if (existingEntry !is OneDriveEntry) {
            return null
        }
        val path = File(folderEntry.path(), localFile.name()).path

        try {
            L.debug("Remote copy {} => {}", existingEntry.path(), path)
            // An entry already at the target path is deleted first, so the copy lands on a free
            // name.
            if (remoteConnection.findEntry(path) != null) {
                remoteConnection.deleteEntry(path)
            }
            val patch = DriveItem()
            patch.name = localFile.name()
            patch.parentReference = ParentReference()
            patch.parentReference!!.driveId = folderEntry.driveId()
            patch.parentReference!!.id = folderEntry.itemId()
            // The patch's name and parentReference describe the destination, while the source is
            // addressed by the existing entry's drive and item ids.
            val call = oneDriveService.copyItem(existingEntry.driveId(), existingEntry.itemId(), patch)
            val response = call.execute()
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
            // The copy runs asynchronously, and the Location header holds the monitor URL that
            // monitorCopyProgress polls. A missing header throws, ends in the catch below and
            // yields null.
            val progressMonitorUrl = response.headers()["Location"]!!
            monitorCopyProgress(progressMonitorUrl, localFile.size(), listener)

            // The new entry is looked up again by path because the copy response carries no item
            // body.
            return updateClientTimestamp(
                folderEntry, remoteConnection.findEntry(path), localFile.name(),
                localFile.lastModified()
            )
        } catch (e: Exception) {
            L.error("Can't copy existing file with same hash {} => {}", existingEntry.path(), path, e)
        }

        return null
    }

    /**
     * Sets both the created and the last-modified file-system time of the item to lastModified. On
     * any failure it logs and returns the entry it was given, so it returns null only when that
     * entry is null.
     */
    private fun updateClientTimestamp(folderEntry: OneDriveEntry, entry: OneDriveEntry?, name: String, lastModified: Long): OneDriveEntry? {
        val path = File(folderEntry.path(), name).path
        if (entry == null) {
            L.error("Can't set client timestamp for nonexistent OneDrive file {}", path)
            return null
        }

        var entryWithUpdatedTimestamp: OneDriveEntry? = entry
        val patch = DriveItem()
        patch.fileSystemInfo = FileSystemInfo()
        patch.fileSystemInfo!!.lastModifiedDateTime = Date(lastModified)
        patch.fileSystemInfo!!.createdDateTime = patch.fileSystemInfo!!.lastModifiedDateTime
        try {
            // Falls back to the connection's default drive when the folder entry has no drive id,
            // as the other upload paths also do.
            val driveId = folderEntry.driveId() ?: remoteConnection.driveId()
            val call = oneDriveService.updateItem(driveId, entry.itemId(), patch)
            val response = call.execute()
            if (!response.isSuccessful) {
                L.error(
                    "Failed to set client file timestamp for {}, http code: {}, http errorBody: {}",
                    path, response.code(), response.errorBody()!!.string()
                )
            } else {
                val item = response.body()
                if (item != null) {
                    // The entry is rebuilt from the returned item so it carries the timestamps the
                    // server now holds.
                    entryWithUpdatedTimestamp = OneDriveEntry.fromItem(folderEntry.path(), item, remoteConnection.useQuickXor())
                } else {
                    L.error("Failed to set client file timestamp for {}, unexpected null return value", path)
                }
            }
        } catch (e: Exception) {
            L.error("Failed to set client file timestamp for {}", path, e)
        }

        return entryWithUpdatedTimestamp
    }

    /**
     * Runs a resumable upload session. It loads saved state, resumes or creates a session, saves
     * the state, sends chunks until the file is complete, clears the state and, if needed, renames
     * the result to the local name.
     */
    @Throws(IOException::class)
    private fun uploadInChunks(folderEntry: OneDriveEntry, localFile: DocFile, listener: ProgressListener): OneDriveEntry {

        val driveId = folderEntry.driveId() ?: remoteConnection.driveId()

        val store = ChunkSupport()
        val uploadProperties = store.loadUploadState(localFile)
        var uploadUrl = uploadProperties.getProperty("uploadUrl")

        val totalSize = localFile.size()
        val lastModified = localFile.lastModified()

        val remotePath = File(folderEntry.path(), localFile.name()).path

        var bytesUploaded: Long = 0

        // Resuming is attempted only when the saved remotePath matches this target; otherwise
        // start is 0. Both 0 and -1 lead to a fresh session.
        if (uploadUrl != null) {
            val start = if (remotePath == uploadProperties.getProperty("remotePath"))
                queryUploadOffset(uploadUrl) else 0
            if (start <= 0) {
                // Session can't be resumed, get a new one
                store.saveUploadState(localFile, null, remotePath)
                uploadUrl = null
            } else {
                bytesUploaded = start
            }
        }

        if (uploadUrl == null) {
            // The session request carries the local modification time as both created and modified
            // time, so no separate timestamp patch follows as it does in uploadSimple.
            val uploadRequest = UploadSessionRequest()
            uploadRequest.item = UploadItem()
            uploadRequest.item!!.fileSystemInfo = FileSystemInfo()
            uploadRequest.item!!.fileSystemInfo!!.lastModifiedDateTime = Date(localFile.lastModified())
            uploadRequest.item!!.fileSystemInfo!!.createdDateTime = uploadRequest.item!!.fileSystemInfo!!.lastModifiedDateTime

            val call = oneDriveService.createUploadSession(driveId, folderEntry.itemId(), localFile.name(), uploadRequest)
            val response = call.execute()
            when {
                !response.isSuccessful -> {
                    throw HttpException(response)
                }
            }
            val uploadSession = response.body()!!
            L.debug("New upload session url {}", uploadSession.uploadUrl)
            uploadUrl = uploadSession.uploadUrl
        }

        // The state is saved before the first chunk, so an interrupted upload can be resumed on a
        // later call through queryUploadOffset.
        store.saveUploadState(localFile, uploadUrl, remotePath)

        var item: DriveItem? = null
        // Each pass re-reads the size and modified time and compares them with the values taken at
        // the start. Any change aborts with FileChangedDuringUploadException instead of mixing old
        // and new content in one session.
        while (bytesUploaded < totalSize) {
            val currentSize = localFile.size()
            val currentLastModified = localFile.lastModified()
            if (currentSize != totalSize || currentLastModified != lastModified) {
                // File has changed since we started the upload
                val message = "File changed during transfer, upload aborted:" + localFile.path()
                throw FileChangedDuringUploadException(message)
            }

            val remaining = totalSize - bytesUploaded

            // Worked example: a 52428800-byte file starting at offset 0 goes up as chunks of
            // 20971520, 20971520 and 10485760 bytes. Only the last chunk returns an item; the
            // earlier ones return null.
            val chunkSize = min(20971520L, remaining)

            item = uploadChunk(uploadUrl!!, localFile, bytesUploaded, chunkSize, totalSize, listener)

            bytesUploaded += chunkSize
        }

        // Upload finished, forget the session
        store.saveUploadState(localFile, null, remotePath)

        // processItem is called before the null check, with whatever the last chunk returned.
        OneDriveConnection.processItem(item)
        // A null item means no chunk returned a finished item, for example when a resumed offset
        // already equals totalSize and the loop never ran.
        if (item == null) {
            throw NonFatalRemoteException("Cannot upload " + localFile.path())
        }

        // Make sure OneDrive stored the file under the expected name, rename it otherwise
        val expectedName = localFile.name()
        val actualName = item.name
        if (expectedName != actualName) {
            L.warn("OneDrive stored file under a wrong name: {}, should be {}. Fix it!", actualName, expectedName)

            // The rename is patched by item id. A failed call, an empty body or a name that still
            // differs afterwards each end in NonFatalRemoteException rather than a misnamed entry.
            val patch = DriveItem()
            patch.name = expectedName
            val call = oneDriveService.updateItem(driveId, item.id, patch)
            val response = call.execute()

            val patchedItem: DriveItem?
            if (!response.isSuccessful) {
                val httpCode = response.code(); val httpErrorBody = response.errorBody()
                L.error(
                    "Failed to fix file name for {}, http code: {}, http errorBody: {}",
                    remotePath, httpCode, httpErrorBody!!.string()
                )
                throw NonFatalRemoteException("Cannot upload " + localFile.path())
            }
            patchedItem = response.body()

            if (patchedItem == null) {
                L.error("Failed to fix file name for {}", remotePath)
                throw NonFatalRemoteException("Cannot upload " + localFile.path())
            }

            val fixedName = patchedItem.name
            if (expectedName != fixedName) {
                L.error("Failed to fix name of uploaded file: {} => {}", fixedName, expectedName)
                throw NonFatalRemoteException("Cannot upload " + localFile.path())
            }

            item = patchedItem
        }

        return OneDriveEntry.fromItem(folderEntry.path(), item, remoteConnection.useQuickXor())
    }


    /**
     * Sends the whole file as one request body that reports progress, then patches the timestamps
     * through updateClientTimestamp. The local stream is closed in finally whatever the outcome.
     */
    @Throws(IOException::class)
    private fun uploadSimple(folderEntry: OneDriveEntry, localFile: DocFile, listener: ProgressListener): OneDriveEntry? {
        var inputStream: InputStream? = null

        try {
            inputStream = localFile.openStream()
            val requestBody = ProgressRequestBody(inputStream, localFile.size(), listener)
            val driveId = folderEntry.driveId() ?: remoteConnection.driveId()
            val call = oneDriveService.uploadFileContent(driveId, folderEntry.itemId(), localFile.name(), requestBody)
            val response = call.execute()
            if (!response.isSuccessful) {
                val httpCode = response.code(); val httpErrorMessage = response.message()
                // A 401 for a name longer than 120 characters is reported as a non-fatal
                // name-too-long error, and 507 becomes RemoteException. Any other failure is an
                // HttpException, which shouldRetry accepts.
                when {
                    httpCode == 401 && localFile.name().length > 120
                        -> throw NonFatalRemoteException("Cannot upload " + localFile.path() + ", file name too long for OneDrive")

                    httpCode == 507
                        -> throw RemoteException("Cannot upload " + localFile.path() + " (" + httpCode + " " + httpErrorMessage + ")")

                    else -> throw HttpException(response)
                }
            }

            val item = response.body()
            OneDriveConnection.processItem(item)

            if (item == null) {
                throw NonFatalRemoteException("Cannot upload " + localFile.path())
            }

            // A freshly built non-null entry is passed, so a failed timestamp patch still leaves a
            // non-null result.
            return updateClientTimestamp(
                folderEntry, OneDriveEntry.fromItem(folderEntry.path(), item, remoteConnection.useQuickXor()),
                localFile.name(), localFile.lastModified()
            )
        } finally {
            Utils.closeQuietly(inputStream)
        }
    }

    /**
     * PUTs bytes offset through offset+length-1 of the file to the session URL. It returns null
     * while the server answers 202 (more chunks expected) and the parsed item on 200 or 201 (last
     * chunk); any other code throws.
     */
    @Throws(IOException::class)
    private fun uploadChunk(
        uploadUrl: String, localFile: DocFile, offset: Long, length: Long,
        totalSize: Long, listener: ProgressListener
    ): DriveItem? {

        val conn = URL(uploadUrl).openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.doInput = true
        conn.connectTimeout = 60000
        conn.readTimeout = 60000
        conn.requestMethod = "PUT"
        conn.addRequestProperty("Content-Type", "application/octet-stream")
        conn.addRequestProperty("Content-Length", java.lang.Long.toString(length))
        // The Content-Range upper bound is inclusive. Offset 20971520, length 20971520 and
        // totalSize 52428800 give "bytes 20971520-41943039/52428800".
        val upper = offset + length - 1

        conn.addRequestProperty("Content-Range", "bytes $offset-$upper/$totalSize")

        L.debug("---> HTTP {} {}", conn.requestMethod, conn.url)
        val httpRequestSplit = System.currentTimeMillis()
        val os = conn.outputStream
        var inputStream: InputStream? = null
        try {
            // The file is reopened for each chunk and skipped to the offset. A short skip throws
            // IOException rather than sending the wrong bytes.
            inputStream = localFile.openStream()
            val skipped = inputStream.skip(offset)
            if (skipped != offset) {
                throw IOException("Failed to skip to offset, wanted=$offset actual=$skipped")
            }

            val stream = ProgressInputStream(inputStream, false, offset, localFile.size(), listener)

            val buffer = ByteArray(8192)
            var written: Long = 0
            do {
                // Each read is capped at the bytes still owed for this chunk, so the body never
                // exceeds Content-Length. With 100 bytes left it asks for 100, not 8192. A read of
                // 0 or -1 ends the loop.
                val bytesRead = stream.read(buffer, 0, if (length - written > buffer.size) buffer.size else (length - written).toInt())
                if (bytesRead <= 0) {
                    break
                }
                os.write(buffer, 0, bytesRead)
                written += bytesRead.toLong()
            } while (written < length)
            stream.close()
            os.close()
        } finally {
            Utils.closeQuietly(inputStream)
            Utils.closeQuietly(os)
        }

        // Reading responseCode waits for the server's answer to the fully written body.
        val responseCode = conn.responseCode

        L.debug("<--- HTTP {} {} ({}ms)", responseCode, conn.url, System.currentTimeMillis() - httpRequestSplit)

        when (responseCode) {
            HttpURLConnection.HTTP_ACCEPTED, HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                // the chunk was uploaded successfully
                val gson = GsonFactory.createGson()

                // With a 202 response the session body is parsed only for trace logging, and the
                // caller keeps looping.
                if (responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    // more chunks are expected
                    val uploadSession = gson.fromJson(InputStreamReader(conn.inputStream), UploadSession::class.java)
                    L.trace("nextExpectedRanges: {}", uploadSession.nextExpectedRanges)
                    L.trace("expirationDateTime: {}", uploadSession.expirationDateTime)
                    conn.inputStream.close()
                    L.debug("{} {} bytes uploaded [{}-{}]...", localFile.path(), length, offset, upper)
                    return null
                } else {
                    val item = gson.fromJson(InputStreamReader(conn.inputStream), DriveItem::class.java)
                    conn.inputStream.close()
                    return item
                }
            }
            else -> {
                // Uses the same error mapping as uploadSimple, except that other codes become
                // UploadHttpException, which shouldRetry also accepts.
                if (responseCode == 401 && localFile.name().length > 120) {
                    val message = "Cannot upload " + localFile.path() + ", file name too long for OneDrive"
                    throw NonFatalRemoteException(message)
                }
                if (responseCode == 507) {
                    throw RemoteException("Cannot upload " + localFile.path() + " (" + responseCode + " " + conn.responseMessage + ")")
                }
                throw UploadHttpException("Unexpected http response: " + responseCode + " " + conn.responseMessage)
            }
        }
    }

    /**
     * Polls the monitor URL up to 120 times, one second apart, and returns once the status is
     * "completed" or the percentage reaches 100. HTTP errors and a "failed" status propagate as
     * HttpException. Other exceptions, such as an unparsable body, are logged and the next poll
     * follows. After the last poll the method returns normally.
     */
    private fun monitorCopyProgress(monitorUrl: String, totalSize: Long, listener: ProgressListener) {
        L.debug("Copy progress monitor URL: {}", monitorUrl)
        val httpClient = remoteConnection.httpClient()
        val request = Request.Builder().url(monitorUrl).header("User-Agent", "ISV|ExampleCorp|Autosync/1.0").build()
        for (i in 0..119) { // check every second for 2 mins
            var response: Response? = null
            try {
                response = httpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    throw HttpException(response)
                }
                val body = response.body!!.string()
                L.trace("Copy progress: {}", body)

                val progress = Gson().fromJson(body, CopyProgress::class.java)
                if ("completed" == progress.status || progress.percentageComplete >= 100) {
                    return
                } else if ("failed" == progress.status) {
                    throw HttpException(response)
                } else {
                    // Converts the percentage into bytes for the listener. For example, 37.5
                    // percent of a 2000000-byte file reports 750000.
                    val copiedBytes = (progress.percentageComplete * totalSize / 100).toLong()
                    listener.onProgress(copiedBytes)
                }
            } catch (e: HttpException) {
                L.debug("Fail to fetch OneDrive copy progress", e)
                throw e
            } catch (e: Exception) {
                L.debug("Fail to fetch OneDrive copy progress", e)
            } finally {
                Utils.closeQuietly(response)
            }
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag before converting to InterruptedIOException, so code
                // further up still sees the interrupt.
                Thread.currentThread().interrupt()
                throw InterruptedIOException("Copy progress monitoring interrupted")
            }

        }
    }

    /**
     * Public entry point. For files over 1 MiB with a known existing entry it first tries a
     * server-side copy. It then makes up to six upload attempts, pausing three seconds before each
     * retry and checking SyncState before every attempt.
     */
    fun upload(
        folderEntry: OneDriveEntry,
        localFile: DocFile,
        existingEntry: RemoteEntry?,
        listener: ProgressListener
    ): OneDriveEntry? {

        // A null result from the copy falls through to a normal upload.
        if (existingEntry != null && localFile.size() > 1048576L) {
            val entry = copyExistingFile(folderEntry, localFile, existingEntry, listener)
            if (entry != null) {
                return entry
            }
        }

        val totalSize = localFile.size()
        var eventPrefix = "upload-"
        var exception: Exception? = null
        var entry: OneDriveEntry? = null
        var attemptNumber = 0
        // attemptNumber rises only on retryable exceptions. Success, UserCancelException, an
        // unreadable local file and non-retryable errors all break out after a single pass.
        while (attemptNumber < 6) {
            SyncState.getInstance().ensureCanContinue(null)

            if (attemptNumber > 0) {
                L.warn("RETRY({}) uploading {} => {}", attemptNumber + 1, localFile.path(), folderEntry.path())
                Utils.trackEvent(eventPrefix + "retry")
                try {
                    Thread.sleep(3000L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException("Upload interrupted")
                }
            }

            try {
                // Files of up to 4194304 bytes use the single request and larger ones use chunks.
                // eventPrefix follows the chosen path and names the tracked retry events.
                if (totalSize <= 4194304L) {
                    eventPrefix = "uploadsimple-"
                    entry = uploadSimple(folderEntry, localFile, listener)
                }
                else {
                    eventPrefix = "uploadchunk-"
                    entry = uploadInChunks(folderEntry, localFile, listener)
                }
                if (attemptNumber > 0) {
                    Utils.trackEvent(eventPrefix + "retry-success")
                }
                exception = null
            } catch (e: UserCancelException) {
                exception = e
            } catch (e: ProgressInputStream.ProgressIOException) {
                L.error("I/O error while uploading file {}", localFile.path(), e)
                // A read failure on the local file is wrapped as NonFatalRemoteException and is
                // not retried.
                exception = NonFatalRemoteException("File unreadable: " + localFile.path())
            } catch (e: Exception) {
                exception = e
                L.warn("Exception", e)
                if (shouldRetry(e)) {
                    attemptNumber++
                    continue
                }
            }
            break
        }

        // After six retryable failures the last exception is thrown. "retry-fail" is tracked only
        // when at least one retry happened.
        if (exception != null) {
            if (attemptNumber > 0) {
                Utils.trackEvent(eventPrefix + "retry-fail")
            }
            throw exception
        }
        return entry
    }

    companion object

    // DocFile names for the calls this class makes on the local file.
    private fun DocFile.name(): String = getName3()
    private fun DocFile.size(): Long = getLength()
    private fun DocFile.lastModified(): Long = getLastModified()
    private fun DocFile.path(): String = getPath2()
    private fun DocFile.openStream(): InputStream = openInputStream()

    /**
     * Gson target for the copy monitor's JSON. percentageComplete stays 0 when the field is
     * absent.
     */
    private class CopyProgress {
        @SerializedName("operation") private var operation: String? = null
        @SerializedName("percentageComplete") var percentageComplete = 0.toDouble()
        @SerializedName("status") var status: String? = null
    }

    /**
     * Marks unexpected chunk response codes; shouldRetry treats it as retryable.
     */
    private class UploadHttpException(message: String) : IOException(message)
}

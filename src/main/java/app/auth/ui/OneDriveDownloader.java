/*
 * Downloads one OneDrive entry to a local file in chunks and resumes an interrupted transfer when
 * the entry's revision still matches the revision saved beside the file. Each chunk is fetched by
 * downloadRange with an HTTP Range request into a ".c" temporary file. The first chunk is renamed
 * into place and later chunks are appended to it. The revision and size are saved after every
 * chunk, and the saved state file is deleted once the whole entry is present. Checked exceptions
 * leave download unchanged through sneakyThrow.
 */
package app.auth.ui;

import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.remote.NonFatalRemoteException;
import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.autosync.util.Utils;
import com.cylenex.onedrive.HttpException;
import com.cylenex.onedrive.OneDriveConnection;
import com.cylenex.onedrive.RemoteEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import kotlin.text.StringsKt;
import okhttp3.internal.http2.StreamResetException;

/**
 * Download single entry from OneDrive.
 */
public final class OneDriveDownloader {
    /**
     * Holder object with no members.
     */
    public static final Companion Companion = new Companion();

    private final OneDriveConnection connection;

    public OneDriveDownloader(OneDriveConnection remoteConnection) {
        NullChecks.checkParameter(remoteConnection, "remoteConnection");
        this.connection = remoteConnection;
    }

    /**
     * Blocks until the whole entry is on disk. Any failure reaches the caller as the original
     * exception, even a checked one.
     */
    public final void download(RemoteEntry remoteEntry, File localFile, final ProgressListener listener) {
        try {
            NullChecks.checkParameter(remoteEntry, "entry");
            NullChecks.checkParameter(localFile, "localFile");
            NullChecks.checkParameter(listener, "listener");

            long bytesRead;
            long entrySize = remoteEntry.getSize();

            // check if remote entry revision still matches what we have in local cache
            String revision = remoteEntry.getRevision();
            // Without a server revision the key is built from size and modification time, so a
            // 500-byte entry gives "500." followed by its last-modified value.
            if (revision == null) revision = entrySize + "." + remoteEntry.getLastModified();
            FileRevision rev = new FileRevision();
            String cachedRevision = rev.readProperties(localFile, revision).getProperty("rev");
            if (NullChecks.areEqual(revision, cachedRevision)) {
                // continue download from where we left off
                bytesRead = localFile.length();
            } else {
                // A mismatched or missing cached revision means the partial file is stale, so it
                // is discarded and the download starts at byte 0.
                if (localFile.exists()) localFile.delete();
                bytesRead = 0;
            }

            // 20 MiB is 20,971,520 bytes, so a 50 MiB entry is fetched as chunks of 20, 20 and 10
            // MiB.
            long busterSize = 20 * 1024 * 1024L;
            // When the device manufacturer matches this name, ignoring case, the whole entry is
            // fetched as one chunk and any partial progress is thrown away.
            if (StringsKt.equals("QUALCOMM", SystemInfo.Companion.getInstance().getManufacturer(), true)) {
                // download in a single piece, starting from scratch
                if (localFile.exists()) localFile.delete();
                bytesRead = 0;
                busterSize = entrySize;
            }

            // entrySize can be corrected by downloadRange from the server's content-range, so the
            // loop follows the server's size. A zero-size entry skips the loop entirely.
            while (bytesRead < entrySize) {
                // each chunk goes to a temp file first, then replaces or is appended to localFile
                final File target = new File(localFile.getPath() + ".c");

                int n = 0;
                IOException e = null;

                // With 40 MiB done of 50 MiB, s is 10 MiB and the log shows bytes
                // 41943040-52428799.
                long s = Math.min(busterSize, entrySize - bytesRead);
                AppLog.debug("Downloading {}, bytes {}-{}", target.getPath(), bytesRead, bytesRead + s - 1);

                // retry the chunk on timeouts and stream resets
                final int maxRetries = 3;
                // At most three attempts per chunk, and the sync state is checked before each one.
                while (n < maxRetries) {
                    SyncState.Companion.getInstance().checkStatus(null);

                    // Every attempt after the first waits three seconds. An interrupted sleep
                    // restores the interrupt flag before rethrowing.
                    if (n > 0) {
                        AppLog.debug("RETRY({}) Downloading {}, bytes {}-{}", n + 1, target.getPath(), bytesRead, bytesRead + s - 1);
                        Utils.INSTANCE.trackEvent("download-retry");
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException ee) {
                            Thread.currentThread().interrupt();
                            throw ee;
                        }
                    }

                    try {
                        ProgressListener fl = listener;
                        long finalBytesRead = bytesRead;
                        // Stores the size the server reports, which also bounds the next chunks.
                        entrySize = downloadRange(remoteEntry, target, finalBytesRead, s, fl);
                        if (n > 0) Utils.INSTANCE.trackEvent("download-retry-success");
                        // Clearing e marks success, so only a chunk whose three attempts all
                        // failed is rethrown. Exceptions other than these two are not caught and
                        // end the download on the first try.
                        e = null;
                        break;

                    } catch (SocketTimeoutException ee) {
                        AppLog.warn("Exception", ee);
                        e = ee;

                    } catch (StreamResetException ee) {
                        AppLog.warn("Exception", ee);
                        e = ee;
                    }
                    n++;
                }

                if (e != null) {
                    Utils.INSTANCE.trackEvent("download-retry-fail");
                    throw e;
                }

                // At offset 0 the temporary file becomes the local file. If the rename fails, the
                // revision state file is removed before the error is raised.
                if (bytesRead == 0) {
                    if (!target.renameTo(localFile)) {
                        File missing = rev.getStateFile(localFile);
                        if (missing.exists()) missing.delete();
                        throw new RemoteException("Cannot rename " + target.getPath() + " to " + localFile.getPath());
                    }
                    bytesRead = localFile.length();
                } else {
                    // Later chunks are appended, and bytesRead grows by the count that append
                    // returns.
                    bytesRead += rev.append(localFile, target);
                    target.delete();
                }
                // Saving after each chunk lets a later call resume from this chunk boundary when
                // the revision is unchanged.
                rev.save(localFile, revision, entrySize);
                AppLog.debug("{}: {} bytes downloaded and saved...", localFile.getPath(), localFile.length());
            }

            // Only an empty entry reaches here without a file, because the loop never ran.
            if (entrySize == 0) {
                AppLog.debug("Creating empty file {}", localFile.getPath());
                localFile.createNewFile();
            }
            // The state file is no longer needed once the entry is complete.
            File missing = rev.getStateFile(localFile);
            if (missing.exists()) missing.delete();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Downloads the given byte range of the entry into localFile.
     *
     * @return total size of the remote file
     */
    private long downloadRange(RemoteEntry e, File localFile, final long offset, final long length, final ProgressListener listener) throws NonFatalRemoteException, IOException {
        // A null download URL fails here, before any request is sent.
        String downloadUrl = e.getDownloadUrl();
        NullChecks.checkNotNull(downloadUrl);
        long fileSize = e.getSize();

        HttpResponse response = null;
        InputStream in = null;
        ProgressOutputStream out = null;
        try {
            HttpClient httpCli = connection.getHttpClient();
            // The Range end is inclusive, so offset 0 with length 20,971,520 asks for
            // bytes=0-20971519.
            HttpRequest request = new HttpRequest.Builder()
                    .url(downloadUrl)
                    .header("Range", "bytes=" + offset + "-" + (offset + length - 1))
                    .header("User-Agent", "ISV|SampleVendor|Autosync/1.0")
                    .build();
            response = httpCli.newCall(request).execute();
            // Any status that is not a success is wrapped as a non-fatal remote error and is not
            // retried by download.
            if (!response.isSuccessful()) {
                throw new NonFatalRemoteException(new HttpException(response));
            }

            // get actual file size from response header "content-range"
            String rng = response.header("content-range");
            if (rng != null) {
                // For a header such as "bytes 0-99/500" the text after the last slash, 500, is
                // taken as the full file size.
                String l = rng.substring(rng.lastIndexOf('/') + 1);
                NullChecks.checkExpression(l, "substring(...)");
                try {
                    long totalSize = Long.parseLong(l);
                    if (totalSize != fileSize) {
                        AppLog.warn("Fixed wrong OneDrive file size: {} => {}, content-range: {}", fileSize, totalSize, rng);
                        fileSize = totalSize;
                    }
                } catch (NumberFormatException e2) {
                    // An unparsable total, such as "*", is logged and the entry's own size is
                    // kept.
                    AppLog.error("Can't parse content-range {}", rng, e2);
                }
            }

            // Opened without append, so a retry overwrites the partial temporary file. The offset
            // and total size let the listener report progress across the whole file and not just
            // this chunk.
            out = new ProgressOutputStream(new FileOutputStream(localFile), true, offset, fileSize, listener);
            HttpResponseBody body = response.body();
            NullChecks.checkNotNull(body);
            in = body.byteStream();
            Utils.INSTANCE.copy(in, out);
            return fileSize;

        } finally {
            // Runs on success and on failure, so the response and both streams are closed whatever
            // happens.
            Utils.INSTANCE.closeQuietly(response);
            Utils.INSTANCE.closeQuietly(in);
            Utils.INSTANCE.closeQuietly(out);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked at run time. The RuntimeException return type
        // only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}
    }
}

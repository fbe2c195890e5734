/*
 * Wraps an input stream so that each successful read adds to a running byte count and passes the
 * new total to a TransferProgress built from the same upload flag, starting count, total size and
 * listener. Counting begins at the given initial count. Read failures other than user cancellation
 * surface as ProgressIOException.
 */
package com.cylenex.autosync.progress;

import com.cylenex.autosync.sync.remote.UserCancelException;

import java.io.IOException;
import java.io.InputStream;

import com.cylenex.autosync.sync.TransferListener;

/**
 * Tracks bytes read and delegates progress reporting to {@link ProgressTracker}.
 */
public final class ProgressInputStream extends InputStream {

    private final InputStream source;
    private final TransferProgress progress;
    /**
     * Cumulative total including initialBytesRead: a transfer starting at 1000 that reads 500 more
     * bytes reports 1500, not 500.
     */
    private long bytesRead;

    public ProgressInputStream(
            InputStream inputStream,
            boolean upload,
            long initialBytesRead,
            long totalBytes,
            TransferListener listener
    ) {
        this.source = inputStream;
        this.bytesRead = initialBytesRead;
        this.progress = new TransferProgress(
                upload,
                initialBytesRead,
                totalBytes,
                listener
        );
    }

    @Override
    public int read() throws IOException {
        try {
            int value = source.read();
            // Only count a byte that was actually read, not the end-of-stream marker
            if (value >= 0) {
                bytesRead += 1;
                progress.setCurrentBytes(bytesRead);
            }
            return value;
        } catch (UserCancelException e) {
            throw e;
        } catch (IOException e) {
            throw new ProgressIOException(e);
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Delegates so counting and exception wrapping happen only in the three-argument read.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int read = source.read(buffer, offset, length);
            // Skips -1 at end of stream and 0 from a zero-length request, so the count never moves
            // backward or reports no-op reads.
            if (read > 0) {
                bytesRead += read;
                progress.setCurrentBytes(bytesRead);
            }
            return read;
        } catch (UserCancelException e) {
            throw e;
        } catch (IOException e) {
            throw new ProgressIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes only the source; no final progress update is sent.
        source.close();
    }

    public static final class ProgressIOException extends IOException {
        public ProgressIOException(IOException cause) {
            super(cause);
        }
    }
}

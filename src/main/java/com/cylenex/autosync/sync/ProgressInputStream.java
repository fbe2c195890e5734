/*
 * Wraps an InputStream used for an upload or a download and, after every read, adds the newly read
 * bytes to the shared SyncProgress counters. Listeners are notified only after more than 102400
 * bytes have been added since the last notification, and the percentage is recomputed at that
 * point. Wrapped-stream IOExceptions surface unchecked as ProgressIOException, while a
 * UserCancelException passes through as is.
 */
package com.cylenex.autosync.sync;

import com.cylenex.autosync.sync.remote.UserCancelException;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
  private InputStream inputStream;
  private boolean upload;
  private long total;
  private long transferred;
  private long lastReported;

  public static class ProgressIOException extends IOException {
    ProgressIOException(IOException cause) {
      super(cause);
    }
  }

  public ProgressInputStream(InputStream inputStream, boolean upload, long transferred, long total) {
    this.inputStream = inputStream;
    this.upload = upload;
    this.total = total;
    this.transferred = transferred;
    // Starting lastReported at transferred keeps bytes from an earlier, resumed transfer from
    // being counted again; resuming at 500 of 1000, a first read of 100 adds a delta of 100.
    this.lastReported = transferred;
  }

  private void reportProgress() {
    int updatedPercentage = 0;
    SyncProgress progress = SyncProgress.getInstance();
    progress.checkCancel(null);
    // checkCancel runs before any counting, so an exception it raises leaves lastReported and the
    // counters untouched.
    long delta = transferred - lastReported;

    lastReported = transferred;

    if (upload) {
      progress.uploadedBytesTotal += delta;
      progress.uploadedBytes += delta;
      progress.uploadElapsedMillis = System.currentTimeMillis() - progress.uploadStartMillis;
      if (progress.uploadedBytes - progress.uploadedBytesReported > 102400) {
        progress.uploadedBytesReported = progress.uploadedBytes;
        updatedPercentage = 1;
      }
    } else {
      progress.downloadedBytesTotal += delta;
      progress.downloadedBytes += delta;
      progress.downloadElapsedMillis = System.currentTimeMillis() - progress.downloadStartMillis;
      if (progress.downloadedBytes - progress.downloadedBytesReported > 102400) {
        progress.downloadedBytesReported = progress.downloadedBytes;
        updatedPercentage = 1;
      }
    }

    if (updatedPercentage != 0) {
      if (total > 0) {
        // Example: a total of 1000000 with 5000 transferred gives 0, which is raised to 1 below,
        // so a started transfer never shows 0. An unknown total of 0 or less gives -1.
        progress.percentage = (int) ((this.transferred * 100) / total);
        if (progress.percentage < 1) {
          progress.percentage = 1;
        }
      } else {
        progress.percentage = -1;
      }
      progress.notifyChanged();
    }
  }

  @Override
  public void close() {
    try {
      inputStream.close();
    } catch (IOException e) {
      // Unlike the read methods, close rethrows the original IOException without wrapping it.
      throw sneakyThrow(e);
    }
  }

  @Override
  public int read() {
    int b;
    try {
      b = inputStream.read();
      // end of stream (-1) is not a transferred byte
      if (b >= 0) {
        transferred++;
      }
      // reportProgress also runs at end of stream, where the delta is 0.
      reportProgress();
    } catch (UserCancelException e) {
      throw sneakyThrow(e); // re-throw original exception
    } catch (IOException e) {
      throw sneakyThrow(new ProgressIOException(e));
    }
    return b;
  }

  @Override
  public int read(byte[] b) {
    return this.read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) {
    int n;
    try {
      n = inputStream.read(b, off, len);
      // end of stream (-1) must not reduce the transferred count
      if (n > 0) {
        transferred += n;
      }
      reportProgress();
    } catch (UserCancelException e) {
      throw sneakyThrow(e); // re-throw original exception
    } catch (IOException e) {
      throw sneakyThrow(new ProgressIOException(e));
    }
    return n;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}

package com.cylenex.autosync.util;

import android.content.Context;
import android.os.Environment;

import com.cylenex.logging.L;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Storage, cache and error helpers of the sync service.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's cache folder; downloads are written here first (as ".#...tmp" files).
     */
    public static File getCacheFolder() {
        return AppContext.get().getCacheDir();
    }

    /**
     * Scratch folder inside the cache folder, emptied at the start of each sync.
     */
    public static File getTempFolder() {
        return new File(getCacheFolder(), "tmp");
    }

    /**
     * Where temp files of an interrupted transfer can be left besides the cache folder: the
     * external cache folder, or null without one.
     */
    public static File getOrphanFolder() {
        Context context = AppContext.get();
        return context.getExternalCacheDir();
    }

    public static void ensureCacheDir() {
        File dir = getCacheFolder();
        if (!dir.isDirectory() && !dir.mkdirs()) L.warn("Can't create cache folder {}", dir.getPath());
    }

    public static void ensureTempDir() {
        File dir = getTempFolder();
        if (!dir.isDirectory() && !dir.mkdirs()) L.warn("Can't create temp folder {}", dir.getPath());
    }

    /**
     * Deletes what an earlier run left in the temp folder.
     */
    public static void cleanUpCache() {
        File[] files = getTempFolder().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && !file.delete()) L.warn("Can't delete temp file {}", file.getPath());
        }
    }

    public static boolean isCacheWritable() {
        File dir = getCacheFolder();
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * Usable bytes on the file system holding the path; 0 when the path does not exist.
     */
    public static long getFreeSpace(String path) {
        return new File(path).getUsableSpace();
    }

    /**
     * True when the exception, or one of its causes, is a network failure.
     */
    public static boolean isNetworkError(Exception ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof SocketException
                    || t instanceof InterruptedIOException || t instanceof SSLException) {
                return true;
            }
            if (t.getCause() == t) break;
        }
        return false;
    }

    /**
     * True when no connection to the server could be made at all.
     */
    public static boolean isConnectionError(Exception ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof NoRouteToHostException) {
                return true;
            }
            if (t.getCause() == t) break;
        }
        return false;
    }

    /**
     * Records an app event with its parameters in the log.
     */
    public static void logEvent(String name, Map<String, String> params) {
        L.info("Event {}: {}", name, params);
    }
}
